/*
 * Launches the app under Robolectric with native graphics and prints the front screen's class, its
 * toolbar title and the texts of each category row. It then draws the window's decor view into a
 * bitmap and writes it as a PNG under target, printing the file's full path.
 */
package com.galnonia.scarystories;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does (README: mvn -B test -Dtest=AppStart), prints
 * the screen then in front and saves a picture of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        Activity screen = TestSupport.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler_main_view);
        // Each adapter item gives one printed line, with its row's texts joined by spaces.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("Category: " + String.join(" ", TestSupport.rowTexts(list, i)));
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, and ARGB_8888 keeps 8 bits for each
        // colour channel and for alpha.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output;
            // try-with-resources closes the stream even if compression throws.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
