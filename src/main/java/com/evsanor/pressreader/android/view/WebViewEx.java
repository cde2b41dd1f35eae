/*
 * A WebView that can draw its page with a vertical fade: while transparency is on and the view is
 * not scrolled, each frame is rendered into an offscreen bitmap and then masked by a gradient into
 * a second bitmap, which is drawn instead. Otherwise it draws normally. Both bitmaps are kept
 * between frames and rebuilt only when the canvas size changes or one has been recycled. The
 * shared Paint carries the mask shader.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewEx extends WebView {
	private boolean mTransparent;
	private Bitmap mBitmapOriginal;
	private Bitmap mBitmap;
	private Paint paint = new Paint();

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}
	
	public void setTransparent(boolean transparent) {
		this.mTransparent = transparent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops parent views from taking over the gesture, so drags and flings stay with the page.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Zero-size canvases would make Bitmap.createBitmap fail, and any scroll offset falls back
		// to plain drawing.
		if (mTransparent && canvas.getWidth() > 0 && canvas.getHeight() > 0 && getScrollX() == 0 && getScrollY() == 0) {
			mBitmapOriginal = createBitmap(mBitmapOriginal, canvas);
			mBitmap = createBitmap(mBitmap, canvas);
			super.onDraw(new Canvas(mBitmapOriginal));
			canvas.drawBitmap(doTransparent(mBitmapOriginal, mBitmap), 0, 0, null);
		} else {
			// Only the page bitmap is dropped here; mBitmap is kept and reused if transparency
			// resumes.
			mBitmapOriginal = null;
			super.onDraw(canvas);
		}
	}

	private static Bitmap createBitmap(Bitmap bmpParam, Canvas canvas) {
		Bitmap bmp = bmpParam;
		if (bmp == null
				|| bmp.isRecycled()
				|| bmp.getWidth() != canvas.getWidth()
				|| bmp.getHeight() != canvas.getHeight()) {
			bmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		}
		return bmp;
	}

	public Bitmap doTransparent(Bitmap bitmap1, Bitmap bitmap2) {
		// Clears the previous frame, since drawPaint blends over whatever the bitmap already
		// holds.
		bitmap2.eraseColor(0);
		Shader[] shaders = new Shader[] {
			new BitmapShader(bitmap1, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
			new LinearGradient(0, 0, 0, bitmap1.getHeight(), 
					Color.parseColor("#F5FFFFFF"), Color.parseColor("#FFFFFFFF"), 
					Shader.TileMode.CLAMP)
		};
		// DST_IN scales the page's alpha by the gradient's alpha: 0xF5 is 245 of 255, so the top
		// is about 96% opaque and the bottom is fully opaque.
		paint.setShader(new ComposeShader(shaders[0], shaders[1], PorterDuff.Mode.DST_IN));		
		Canvas canvas = new Canvas(bitmap2);
		canvas.drawPaint(paint);
		return bitmap2;		
	}

}
