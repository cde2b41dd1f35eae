/*
 * An EditText that passes taps on its right compound drawable to a HintedEditTextListener instead
 * of handling them as text touches. setCompoundDrawables records the right drawable, and
 * onTouchEvent hit-tests ACTION_DOWN events against it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class HintedEditText extends AppCompatEditText {

	private Drawable mRightCompoundDrawable;
	private HintedEditTextListener mListener;

	public interface HintedEditTextListener {

		void onHintClicked();
	}

	public HintedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HintedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHintedEditTextListener(HintedEditTextListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mRightCompoundDrawable != null) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect bounds = new Rect(mRightCompoundDrawable.getBounds());
			// The drawable's bounds grow evenly up to the click area. With a drawable 24 wide and
			// a click area of 44, delta is 20, so left and right each move out by 10.
			int clickArea = GlobalConfiguration.getDimensionSize(44);
			if (bounds.width() < clickArea) {
				int delta = clickArea - bounds.width();
				bounds.left -= delta / 2.0f;
				bounds.right += delta / 2.0f;
			}
			if (bounds.height() < clickArea) {
				int delta = clickArea - bounds.height();
				bounds.top -= delta / 2.0f;
				bounds.bottom += delta / 2.0f;
			}
			// getWidth is view-local, matching x.
			if (x >= (getWidth() - bounds.width()) && x <= (getWidth() - getPaddingRight())
					&& y >= getPaddingTop() && y <= (getHeight() - getPaddingBottom())) {
				// Only the enlarged width counts horizontally, measured in from the view's right
				// edge, and vertically the tap must fall inside the padding. Without a listener
				// the touch goes on to normal EditText handling.
				if (mListener != null) {
					mListener.onHintClicked();
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
		mRightCompoundDrawable = right;
	}
}
