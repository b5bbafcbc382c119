/*
 * Lists the themes by index, so row i pairs the name themes[i] with the colour Utils.getThemeColor
 * gives for theme i; SelectableAdapter handles selection and taps.
 */
package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;

/**
 * The reader's theme list: one swatch a theme in its background colour, the selected one marked.
 */
public class ThemeAdapter extends SelectableAdapter {

    private final String[] themes;

    public ThemeAdapter(Context context, String[] themes, int selected) {
        super(context, R.layout.row_theme, selected);
        this.themes = themes;
    }

    @Override
    void bind(View row, int position) {
        // Only the swatch gets the theme colour, because SelectableAdapter paints the row's own
        // background with the selection border after bind.
        row.findViewById(R.id.row_theme_swatch)
                .setBackgroundColor(ContextCompat.getColor(context, Utils.getThemeColor(position)));
        // The row's spoken label is the theme name, since the swatch has no text.
        row.setContentDescription(themes[position]);
    }

    @Override
    public int getItemCount() {
        return themes == null ? 0 : themes.length;
    }
}
