/*
 * Builds five filled ShapeDrawables in a single color, each rounding a different set of corners
 * with a radius of 5 scaled by GlobalConfiguration.DPI. The side shapes round the left or right
 * corners, the top and bottom shapes round the upper or lower pair, and the center shape is a
 * plain rectangle.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class RoundedDrawable {

	public final ShapeDrawable drawableLeft;
	public final ShapeDrawable drawableCenter;
	public final ShapeDrawable drawableRight;
	public final ShapeDrawable drawableTop;
	public final ShapeDrawable drawableBottom;

	public RoundedDrawable(int fillColor) {
		ShapeDrawable[] list;
		float radius = 5 * GlobalConfiguration.DPI;
		// RoundRectShape takes eight radii as x/y pairs for top-left, top-right, bottom-right and
		// bottom-left. Here only the top-left and bottom-left corners are rounded.
		drawableLeft = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, 0, 0, 0, 0, radius, radius },
				null, null));
		drawableCenter = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null));
		drawableRight = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, radius, radius, radius, radius, 0, 0 },
				null, null));
		drawableTop = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 },
				null, null));
		drawableBottom = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, radius, radius, radius, radius },
				null, null));

		list = new ShapeDrawable[] {	drawableLeft, drawableCenter, drawableRight, drawableTop, drawableBottom };
		
		// All five drawables share the same fill color and the FILL style, so they can sit side by
		// side without visible seams.
		for (ShapeDrawable d : list) {
			d.getPaint().setColor(fillColor);
			d.getPaint().setStyle(Paint.Style.FILL);
		}
		
	}
}
