/*
 * Holds three Roboto typefaces loaded once from the app's assets when the class initializes.
 * GApp.sInstance must already be set by then, because each loader reads its asset manager.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Typeface;

import com.evsanor.pressreader.android.GApp;

public class FontUtil {

	public static final Typeface TYPEFACE_LIGHT = Typeface.createFromAsset(GApp.sInstance.getAssets(), "roboto_fonts/Roboto-Light.ttf");
	public static final Typeface TYPEFACE_MEDIUM = Typeface.createFromAsset(GApp.sInstance.getAssets(), "roboto_fonts/Roboto-Medium.ttf");
	public static final Typeface TYPEFACE_REGULAR = Typeface.createFromAsset(GApp.sInstance.getAssets(), "roboto_fonts/Roboto-Regular.ttf");
}
