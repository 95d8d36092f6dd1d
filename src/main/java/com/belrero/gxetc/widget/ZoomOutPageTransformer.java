package com.belrero.gxetc.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;
    private static float defaultScale = 0.8f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        // Pages off either side already sit at the minimum scale, so they do not jump in size when
        // they slide in.
        if (position < -1) { // [-Infinity,-1)
            // The page is off-screen to the left.
            view.setScaleX(defaultScale);
            view.setScaleY(defaultScale);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 1;
            float horzMargin = pageWidth * (1 - scaleFactor) / 1;

            if (position < 0) {
                // The translation is the width loss less the height loss. For width 1000, height
                // 500 and scale 0.8, that is 200 - 100 = 100 px toward the centre.
                view.setTranslationX(horzMargin - vertMargin / 1);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 1);
            }
            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setScaleX(defaultScale);
            view.setScaleY(defaultScale);

        }
    }
}
