/*
 * Checks that launching the app ends on MainActivity and that the category list there shows the
 * asserted names, in order, read from the first text of each row.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherHandsOverToMainScreenWithTheCategoriesByName() {
        Activity screen = TestSupport.launch();

        assertEquals(MainActivity.class, screen.getClass());
        RecyclerView list = screen.findViewById(R.id.recycler_main_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The first text of a row is the category name.
            names.add(TestSupport.rowTexts(list, i).get(0));
        }
        // type 22, sorted by name, without the special category 15
        assertEquals(Arrays.asList("Cursed Objects", "Ghosts", "Haunted Houses", "Monsters",
                "Urban Legends"), names);
    }
}
