/*
 * Builds its whole look in code: the theme's colorAccent fills an oval ShapeDrawable, a
 * RippleDrawable wraps it to show touch feedback, and elevation raises the button with a shadow
 * while the icon stays unscaled at the centre.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

/**
 * Round button floating over the content: a disc in the theme's accent colour, raised by a
 * shadow, with the icon in its centre.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * ARGB colour of the ripple: white at alpha 0x40, about a quarter opacity.
     */
    private static final int PRESSED_COLOR = 0x40FFFFFF;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedValue accent = new TypedValue();
        // With resolveRefs true, a colour given by reference is followed, so accent.data holds the
        // colour itself.
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        final ShapeDrawable disc = new ShapeDrawable(new OvalShape());
        disc.getPaint().setColor(accent.data);
        setBackground(new RippleDrawable(ColorStateList.valueOf(PRESSED_COLOR), disc, null));
        setScaleType(ScaleType.CENTER);
        setElevation(6 * GlobalConfiguration.DPI);
    }

    public void setIconDrawable(int resId) {
        setImageResource(resId);
    }
}
