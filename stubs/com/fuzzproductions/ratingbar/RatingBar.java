// Stand-in for fuzzproductions' RatingBar: a row of five stars (plain circles, filled or outlined).
// Clicking star i rates i + 1 and tells the listener; a disabled bar ignores clicks.
package com.fuzzproductions.ratingbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {

    private static final int STAR_COUNT = 5;
    private static final int STAR_COLOR = 0xFFFFC107;

    public interface OnRatingBarChangeListener {
        void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);
    }

    private OnRatingBarChangeListener listener;

    /**
     * Always builds five 32dp circles whatever attrs hold; the library reads star count, size and
     * drawables from its XML attributes.
     */
    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        int margin = size / 8;
        for (int i = 0; i < STAR_COUNT; i++) {
            final int stars = i + 1;
            View star = new View(context);
            star.setContentDescription(stars == 1 ? "1 star" : stars + " stars");
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEnabled()) {
                        rate(stars);
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(star, params);
        }
        showRating(0);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    private void rate(int stars) {
        showRating(stars);
        if (listener != null) {
            listener.onRatingChanged(this, stars, true);
        }
    }

    /** The first `stars` children are filled (and selected), the rest outlined. */
    private void showRating(int stars) {
        int stroke = Math.max(1, Math.round(2 * getResources().getDisplayMetrics().density));
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(stroke, STAR_COLOR);
            shape.setColor(i < stars ? STAR_COLOR : 0x00000000);
            getChildAt(i).setBackground(shape);
            getChildAt(i).setSelected(i < stars);
        }
    }
}
