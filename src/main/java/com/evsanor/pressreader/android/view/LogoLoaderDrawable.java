/*
 * Draws one shared logo at alpha 38 of 255, half the canvas width with its aspect ratio kept,
 * centred in the canvas. The drawable is mutated once and shared by all instances, so the bounds
 * set in draw belong to whichever instance drew last; setAlpha and setColorFilter are ignored.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class LogoLoaderDrawable extends Drawable {

    private static final Drawable sDrawableLogoLoader = GApp.sInstance.getResources().getDrawable(R.drawable.logo_loader).mutate();

    static {
        sDrawableLogoLoader.setAlpha(38);
    }

    /**
     * Example: a 400×300 canvas and a 200×100 logo give w 200 and h 100, so left is 100, right
     * 300, bottom 300 - 100 = 200 and top 100.
     */
    @Override
    public void draw(Canvas canvas) {
        // scale logo
        int w = (int) (canvas.getWidth() / 2f);
        int h = (int) (sDrawableLogoLoader.getIntrinsicHeight() * w * 1f / sDrawableLogoLoader.getIntrinsicWidth());

        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        rect.left = (int) ((rect.left + (canvas.getWidth() - w) / 2f));
        rect.right = (int) ((rect.right - (canvas.getWidth() - w) / 2f));
        rect.bottom = (int) (rect.bottom - (canvas.getHeight() - h) / 2f);

        rect.top = rect.bottom - h;

        sDrawableLogoLoader.setBounds(rect);
        sDrawableLogoLoader.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
