package br.com.ixrenor.EADIM.Base;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import br.com.ixrenor.EADIM.R;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        // Pages right of the current one fade out and shrink in place while the next page slides
        // over them, with the video view shown only for the page settling at [-1,0].
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);
            view.findViewById(R.id.video).setVisibility(View.GONE);
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.findViewById(R.id.video).setVisibility(View.VISIBLE);
        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            view.findViewById(R.id.video).setVisibility(View.GONE);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.findViewById(R.id.video).setVisibility(View.GONE);
        }
    }
}
