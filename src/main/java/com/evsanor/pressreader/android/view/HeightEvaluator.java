package com.evsanor.pressreader.android.view;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Evaluator for ValueAnimator.ofObject that animates a view's height: each step sets the
 * interpolated height (in pixels) as the view's layout height.
 */
public class HeightEvaluator implements TypeEvaluator<Integer> {

    private final View mView;

    public HeightEvaluator(View view) {
        mView = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // Linear and truncated to whole pixels; for example, from 100 to 300 at fraction 0.25
        // gives 150.
        final int height = (int) (startValue + fraction * (endValue - startValue));
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        params.height = height;
        // Setting the params again asks for a new layout, so each frame shows the new height.
        mView.setLayoutParams(params);
        return height;
    }
}
