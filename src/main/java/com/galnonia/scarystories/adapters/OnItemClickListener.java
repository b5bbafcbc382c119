package com.galnonia.scarystories.adapters;

import android.view.View;

/**
 * Receives taps on an adapter's rows: the tapped view (the row itself or one of its buttons) and
 * the row's adapter position.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
