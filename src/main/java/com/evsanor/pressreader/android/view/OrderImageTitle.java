/*
 * Draws a title strip along the bottom of the view: a filled band getDimensionSize(44) tall in the
 * title background colour, and the title text laid out in setTitle and centred vertically in that
 * band, inset 7 × DPI from the left. The paints are static and shared by all instances, and the
 * text is 13 sp on tablets and 10 sp otherwise. A null or empty title removes the strip.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class OrderImageTitle extends View {

    private final static Paint PAINT_TITLE = new Paint();
    private final static TextPaint PAINT_TITLE_TEXT;

    static {
        PAINT_TITLE.setAntiAlias(true);
        PAINT_TITLE.setColor(GApp.sInstance.getResources().getColor(R.color.newspaper_item_view_title_bg));
        PAINT_TITLE.setStyle(Paint.Style.FILL);

        PAINT_TITLE_TEXT = new TextPaint();
        PAINT_TITLE_TEXT.setAntiAlias(true);
        PAINT_TITLE_TEXT.setColor(Color.parseColor("#CDC7C7"));
        PAINT_TITLE_TEXT.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, GlobalConfiguration.isTablet() ? 13 : 10,
                GApp.sInstance.getResources().getDisplayMetrics()));
    }

    private StaticLayout mTitle;

    public OrderImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Lines wrap at getDimensionSize(320), not at the view's own width. invalidate also runs when
     * the title is cleared, so an old strip is erased.
     */
    public void setTitle(String title) {
        mTitle = null;
        if (!TextUtils.isEmpty(title)) {
            mTitle = new StaticLayout(title, PAINT_TITLE_TEXT, GlobalConfiguration.getDimensionSize(320), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTitle != null) {
            Rect cr = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(0, cr.height() - getTitleHeight(), cr.width(), cr.height(), PAINT_TITLE);
            // Save and restore keep the translate from affecting any drawing that comes after the
            // title.
            int save_count = canvas.save();
            // Example: with a view height of 200, a band of 44 and a text height of 20, the band
            // spans 156 to 200 and the text top sits at 156 + (44 - 20) / 2 = 168.
            canvas.translate(7f * GlobalConfiguration.DPI, cr.height() - getTitleHeight() + (getTitleHeight() - mTitle.getHeight()) / 2f);
            mTitle.draw(canvas);
            canvas.restoreToCount(save_count);
        }
    }

    private float getTitleHeight() {
        return GlobalConfiguration.getDimensionSize(44);
    }
}
