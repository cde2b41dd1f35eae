/*
 * Represents a rectangle on a page, in unscaled page coordinates, that is highlighted or can be
 * tapped. It draws links as rounded rectangles filled with the link colour, and article titles and
 * search hits as nine-patch shadows stretched around the rect. The public draw converts the rect
 * to screen coordinates, draws it and adds a gray outline when the item is selected. It returns
 * that screen rect. Equality and hash code depend only on the rect, so two items covering the same
 * area are equal whatever their type.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class HighlightItem implements PageDisplayActiveRegion {
    public final static int TYPE_ARTICLE = 0;
    public final static int TYPE_LINK = 1;
    public final static int TYPE_SEARCH = 2;

    private final static NinePatchDrawable mTitleDrawable;
    private final static NinePatchDrawable mSearchHighlight;
    private final static Paint mPaintLink = new Paint();
    /**
     * Padding of each nine-patch, read once in the static block and used to grow the rect so the
     * shadow surrounds the area.
     */
    private final static Rect mTitleDrawablePadding = new Rect();
    private final static Rect mSearchHighlightePadding = new Rect();

    
    static {
        mPaintLink.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_link));
        mTitleDrawable = (NinePatchDrawable)GApp.sInstance.getResources().getDrawable(R.drawable.shadow);
        mTitleDrawable.getPadding(mTitleDrawablePadding);
        mSearchHighlight =(NinePatchDrawable)GApp.sInstance.getResources().getDrawable(R.drawable.shadow_search);
        mSearchHighlight.getPadding(mSearchHighlightePadding);
    }

    private RectF mRect;
    private final int mType;
    private Object mActiveObject;

    public HighlightItem(RectF rect, int type, Object activeObject) {
        mRect = rect;
        mType = type;
        mActiveObject = activeObject;
    }

    /**
     * Carries only a type; mRect and the active object stay null.
     */
    public HighlightItem(int type) {
        mType = type;
    }

    @Override
    public RectF getRect() {
        return mRect;
    }

    @Override
    public RectF draw(Canvas canvas, float pageOffsetX, float pageOffsetY, float mCurrentScale, boolean showReflect) {
        // A new rect on each call, because the overload below clamps it in place. For example,
        // left 50 at scale 2 with offset 210 becomes 310.
        final RectF rect = new RectF(mRect.left * mCurrentScale + pageOffsetX, mRect.top * mCurrentScale + pageOffsetY, mRect.right
                * mCurrentScale + pageOffsetX, mRect.bottom * mCurrentScale + pageOffsetY);
        draw(canvas, rect, mCurrentScale);

        // Drawn after the fill, so the selection outline sits on top of it.
        if (showReflect) {
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRect(rect, paint);
        }
        return rect;
    }

    public void draw(Canvas canvas, RectF rect, float mCurrentScale) {
        if (mType == TYPE_LINK) {
            // The rect is clamped to the canvas plus a margin of 3 times scale, so a partly
            // visible link keeps its rounded corners off screen. At scale 2 the margin is 6, so a
            // left edge of -100 becomes -6. A rect left empty after clamping is not drawn.
            float border = 3f * mCurrentScale;
            if (rect.left < -border) {
                rect.left = -border;
            }
            if (rect.top < -border) {
                rect.top = -border;
            }
            if (rect.right > canvas.getWidth() + border) {
                rect.right = canvas.getWidth() + border;
            }
            if (rect.bottom > canvas.getHeight() + border) {
                rect.bottom = canvas.getHeight() + border;
            }
            if (rect.width() <= 0 || rect.height() <= 0) {
                return;
            }
            canvas.drawRoundRect(rect, 3f * mCurrentScale, 3f * mCurrentScale, mPaintLink);
        } else {
            NinePatchDrawable shadow;
            Rect drawablePadding;
            // Any type other than TYPE_SEARCH uses the title shadow.
            switch(mType) {
                case TYPE_SEARCH: 
                    shadow = mSearchHighlight;
                    drawablePadding = mSearchHighlightePadding;
                    break;
                case TYPE_ARTICLE:
                default:
                    shadow = mTitleDrawable;
                    drawablePadding = mTitleDrawablePadding;
            }
            // Grows the rect by the drawable's padding so the nine-patch content area lines up
            // with the highlighted area.
            rect.left -= drawablePadding.left;
            rect.right += drawablePadding.right;
            rect.top -= drawablePadding.top;
            rect.bottom += drawablePadding.bottom;

            // Clamps to the canvas extended by the padding, which keeps drawable bounds bounded
            // when zoomed far in.
            if (rect.left < -drawablePadding.left) {
                rect.left = -drawablePadding.left;
            }
            if (rect.top < -drawablePadding.top) {
                rect.top = -drawablePadding.top;
            }
            if (rect.right > canvas.getWidth() + drawablePadding.right) {
                rect.right = canvas.getWidth() + drawablePadding.right;
            }
            if (rect.bottom > canvas.getHeight() + drawablePadding.bottom) {
                rect.bottom = canvas.getHeight() + drawablePadding.bottom;
            }
            if (rect.width() <= 0 || rect.height() <= 0) {
                return;
            }
                shadow.setBounds((int) rect.left, (int) rect.top, (int) rect.right,
                        (int) rect.bottom);
                shadow.draw(canvas);
        }
    }

    @Override
    public boolean intersects(RectF rect, float scale) {
        // intersect modifies only the temporary scaled copy, never mRect.
        RectF mScaledRect = new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);
        return mScaledRect.intersect(rect);
    }

    @Override
    public boolean intersects(float x, float y, float scale) {
        // Strict comparisons mean a point exactly on an edge is not a hit; x and y are in scaled
        // page coordinates.
        return (x > mRect.left * scale && x < mRect.right * scale && y > mRect.top * scale && y < mRect.bottom * scale);
    }

    @Override
    public Object getActiveObject() {
        return mActiveObject;
    }
    
    @Override
    public boolean equals(Object o){
        // Any object that is not a HighlightItem falls back to identity equality.
        return o instanceof HighlightItem ? ((HighlightItem)o).mRect.equals(mRect) : super.equals(o);
    }
    
    @Override
    public int hashCode(){
        return mRect.hashCode();
    }
    
    public int getType(){
        return mType;
    }

}
