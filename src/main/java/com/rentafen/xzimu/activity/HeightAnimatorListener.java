/*
 * Sets each animated integer from a ValueAnimator as the wrapped view's height, so an int animator
 * can expand or collapse a RelativeLayout.
 */
package com.rentafen.xzimu.activity;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class HeightAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final View view;

    public HeightAnimatorListener(RelativeLayout view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs an int-valued animator such as ValueAnimator.ofInt; a float animator
        // would throw ClassCastException here.
        int animatedValue = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = animatedValue;
        view.setLayoutParams(layoutParams);
    }
}
