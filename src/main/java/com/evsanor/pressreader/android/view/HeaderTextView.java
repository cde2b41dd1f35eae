/*
 * Draws centered header text with a horizontal rule on each side at half the view's height,
 * leaving a gap the size of the compound drawable padding.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class HeaderTextView extends TextView {

	private final Paint mLine = new Paint();

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLine.setAntiAlias(true);
		mLine.setColor(getResources().getColor(R.color.grey_13));
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int padding = getCompoundDrawablePadding();
		int lineWidth = (int) getLayout().getLineMax(0);
		int y = getHeight() / 2;
		// With width 300, first-line width 100 and padding 10, the left rule ends at 90 and the
		// right rule starts at 210.
		canvas.drawLine(getPaddingLeft(), y, getWidth() / 2 - lineWidth / 2 - padding, y, mLine);
		canvas.drawLine(getWidth() / 2 + padding + lineWidth / 2, y, getWidth() - getPaddingRight(), y, mLine);
		canvas.save();
	}
}
