/*
 * Bottom sheet shown to confirm leaving the app. onCreateView inflates the layout and passes it to
 * setupViews, which moves the shared AdManager banner into the sheet when one has loaded and hides
 * its container otherwise. Taps on the exit button come back through onClick, which vibrates and
 * finishes the host activity. On API 26 and up, onStart replaces the dialog window background with
 * a two-layer drawable whose lower layer is painted in the activity's navigation bar color.
 */
package com.galnonia.scarystories.fragments;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;

public class ExitBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    Button exitButton;
    /**
     * Starts as null, and setupViews checks it before use, so a layout without this container just
     * gets no banner.
     */
    LinearLayout fbContainer=null;

    public static ExitBottomDialogFragment newInstance() {
        return new ExitBottomDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Below API 26 the window keeps its default background.
            if (Build.VERSION.SDK_INT >= 26) {
                Window window = getDialog().getWindow();
                DisplayMetrics metrics = new DisplayMetrics();
                window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Second layer starts below the screen height and takes the activity's navigation bar color
                GradientDrawable dimDrawable = new GradientDrawable();
                GradientDrawable navigationBarDrawable = new GradientDrawable();
                navigationBarDrawable.setShape(GradientDrawable.RECTANGLE);
                int navBarColor=getActivity().getWindow().getNavigationBarColor();
                navigationBarDrawable.setColor(navBarColor);
                Drawable[] layers = {dimDrawable, navigationBarDrawable};
                LayerDrawable windowBackground = new LayerDrawable(layers);
                // For a display height of 2000 px, layer 1 gets a 2000 px top inset, so it only
                // paints window area below y = 2000.
                windowBackground.setLayerInsetTop(1, metrics.heightPixels);
                window.setBackgroundDrawable(windowBackground);
            }
        }
    }

    public void setupViews(View v) {
        try {
            fbContainer = v.findViewById(R.id.bottom_sheet_fb_container);
            exitButton = v.findViewById(R.id.bottom_sheet_exit_button);
            exitButton.setOnClickListener(this);
            if (AdManager.exitBannerAd != null && AdManager.exitAdLoaded) {
                // The banner is one static view reused across sheets and may still be attached to
                // an earlier parent. A View can have only one parent, so addView would throw
                // IllegalStateException unless the banner is detached first.
                if (AdManager.exitBannerAd.getParent() != null) {
                    ((ViewGroup) AdManager.exitBannerAd.getParent()).removeView(AdManager.exitBannerAd);
                }
                if (fbContainer != null)
                    fbContainer.addView(AdManager.exitBannerAd);
            } else {
               // With no loaded banner the container is removed from layout, so no empty strip is
               // left.
               if (fbContainer != null)
                    fbContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure here is logged and onCreateView still returns the inflated view.
            Utils.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.bottom_sheet_exit, container, false);
        setupViews(v);
        return v;
    }

    @Override
    public void onClick(View view) {
        Utils.vibrateMedium(getActivity());
        // Vibration happens for any click, but only the exit button id leads to an action.
        switch (view.getId()) {
            // The exit button calls finish() on what getActivity() returns.
            case R.id.bottom_sheet_exit_button:
                getActivity().finish();
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.logDebug("ExitBottomDialogFragment onDestroyView++++");
    }
}
