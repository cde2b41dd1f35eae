/*
 * Contract for views that accept a bitmap together with a placeholder flag and a caller-supplied
 * tag.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Bitmap;

public interface ViewBitmapInterface {
	public void setImageBitmap(Bitmap bitmap, boolean placeholder, Object tag);
}
