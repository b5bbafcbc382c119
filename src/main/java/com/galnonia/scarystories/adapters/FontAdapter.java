/*
 * Shows each typeface in the array as one row, keyed by position, whose sample text is drawn in
 * that font; SelectableAdapter draws the selection border, and a tap reports the font's index to
 * the listener.
 */
package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.galnonia.scarystories.R;

/**
 * The reader's font list: a sample ("Aa") in each font, the selected one marked.
 */
public class FontAdapter extends SelectableAdapter {

    private final Typeface[] fonts;

    public FontAdapter(Context context, Typeface[] fonts, int selected) {
        super(context, R.layout.row_font, selected);
        this.fonts = fonts;
    }

    @Override
    void bind(View row, int position) {
        ((TextView) row.findViewById(R.id.row_font_sample)).setTypeface(fonts[position]);
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list instead of failing.
        return fonts == null ? 0 : fonts.length;
    }
}
