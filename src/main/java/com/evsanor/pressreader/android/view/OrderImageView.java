/*
 * Displays an issue cover framed by the shadow background and keeps two companion views, a title
 * layout and a hot-zone logo, sized to the cover's inner area. Until a real bitmap arrives, the
 * view stays invisible and holds a flat placeholder bitmap filled with the main background color.
 * Setting a bitmap reveals the view and notifies the listener twice: once at once, and once 100 ms
 * later. The delayed call also shows the title layout. init() must run before the title layout is
 * positioned, revealed or asked for its download progress, because it is the only place that field
 * is looked up.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class OrderImageView extends ImageView {
	
	/**
	 * Filled once from the shadow drawable's padding; onLayout uses it to inset the companion
	 * views so they cover only the area inside the shadow.
	 */
	private final Rect mBackgroundPadding = new Rect();
	/**
	 * Only the most recent placeholder is kept here, so isEmptyImage recognizes only the latest
	 * one created by createEmptyImage.
	 */
	private Bitmap mDummyImage;
	private OrderImageTitleLayout mOrderImageTitleLayout;
	private OrderHotZoneLogo mOrderHotZoneLogo;
	private Listener mListener;
	
	public interface Listener {
		void onSetImageBitmap(OrderImageView image);
	}
	
	public OrderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Stays hidden until setImageBitmap is called; the constructor's placeholder goes through
		// super and so does not reveal the view.
		this.setVisibility(View.INVISIBLE);

		Drawable d = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow);
		d.getPadding(mBackgroundPadding);
		this.setBackgroundResource(R.drawable.issue_shadow);

		super.setImageBitmap(createEmptyImage(200, 200));
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setHotZoneLogo(OrderHotZoneLogo orderHotZoneLogo) {
		mOrderHotZoneLogo = orderHotZoneLogo;
	}

	/**
	 * Besides setting the bitmap, this makes the view visible and reports to the listener right
	 * away. A second layout pass and report run after 100 ms, and are skipped if the hosting
	 * Activity is finishing.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		this.setVisibility(View.VISIBLE);
		super.setImageBitmap(bm);

		requestLayout();

		if (mListener != null) {
			mListener.onSetImageBitmap(this);
		}

		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) getContext()).isFinishing()) {
					OrderImageView.this.requestLayout();
					if (mOrderImageTitleLayout != null) {
						mOrderImageTitleLayout.setVisibility(View.VISIBLE);
					}

					if (mListener != null) {
						mListener.onSetImageBitmap(OrderImageView.this);
					}
				}
			}
		}, 100);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		
		if (mOrderImageTitleLayout != null && mOrderImageTitleLayout.getDownloadProgress() != null) {
			mOrderImageTitleLayout.getDownloadProgress().invalidate();
		}
	}

	public void init() {
		// The context must be an Activity whose layout contains thumbnailTitleLayout; the title
		// stays hidden until the delayed step in setImageBitmap.
		mOrderImageTitleLayout = (OrderImageTitleLayout) ((Activity)getContext()).findViewById(R.id.thumbnailTitleLayout);
		mOrderImageTitleLayout.setVisibility(View.INVISIBLE);
	}
	
	private Bitmap createEmptyImage(int width, int height) {
		mDummyImage = Bitmap.createBitmap(width, height, Config.RGB_565);
		Canvas c = new Canvas(mDummyImage);
		c.drawColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_background));
		
		return mDummyImage;
	}
	
	/**
	 * Goes through the overridden setImageBitmap, so the view becomes visible and the listener is
	 * called even though isEmptyImage then reports true.
	 */
	public void setEmptyImage(int width, int height) {
		setImageBitmap(createEmptyImage(width, height));
	}

	public OrderImageTitleLayout getOrderImageTitleLayout() {
		return mOrderImageTitleLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only a changed, non-zero-width frame repositions the companions. For left=10, right=310
		// and padding 8/8, both get leftMargin 18 and width 284.
		if (changed) {
			if (right - left > 0) {
				// force centering
				if (mOrderImageTitleLayout != null) {
					((RelativeLayout.LayoutParams)mOrderImageTitleLayout.getLayoutParams()).leftMargin = left + mBackgroundPadding.left;
					((RelativeLayout.LayoutParams)mOrderImageTitleLayout.getLayoutParams()).width = (right - left) - (mBackgroundPadding.left + mBackgroundPadding.right);
					mOrderImageTitleLayout.requestLayout();
				}
				if (mOrderHotZoneLogo != null) {
					((RelativeLayout.LayoutParams) mOrderHotZoneLogo
							.getLayoutParams()).leftMargin = left + mBackgroundPadding.left;
					((RelativeLayout.LayoutParams) mOrderHotZoneLogo.getLayoutParams()).width = (right - left)
							- (mBackgroundPadding.left + mBackgroundPadding.right);
					mOrderHotZoneLogo.requestLayout();
				}
			}
		}
	}
	
	/**
	 * True when there is no drawable, or when a BitmapDrawable holds no bitmap or the current
	 * placeholder; any other drawable type counts as a real image.
	 */
	public boolean isEmptyImage() {
		boolean res = true;
		if (getDrawable() != null) {
			res = false;
			if (getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)getDrawable();
				res = bd.getBitmap() == null || (mDummyImage != null && bd.getBitmap() == mDummyImage);
			}
		}
		
		return res;
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// In MATRIX mode the drawable is scaled uniformly from its top-left corner so its width
		// fills the frame inside the shadow padding. For a frame 300 wide, padding 8+8 and
		// intrinsic width 142, k is 2.
		if (getScaleType() == ScaleType.MATRIX 
				&& getDrawable() != null 
				&& getDrawable().getIntrinsicWidth() > 0) {
			Rect rect = new Rect();
			Resources res = GApp.sInstance.getResources();
			Drawable d = res.getDrawable(R.drawable.issue_shadow);
			d.getPadding(rect);
			Matrix matrix = getImageMatrix();
			float k = (float) (r - l - rect.left - rect.right) / (float) getDrawable().getIntrinsicWidth();
			matrix.setScale(k, k, 0, 0);
			setImageMatrix(matrix);
		}

		return super.setFrame(l, t, r, b);
	}
}
