/*
 * Draws a speech-bubble badge showing an article's comment count, with its tail tip at the top
 * edge of the article's first title rect and the bubble centred on that rect's right edge. The
 * badge is rendered once into a cached ARGB bitmap and rebuilt only when the drawing scale changes
 * or no bitmap exists. It is filled in the hate colour when hate votes outnumber like votes,
 * otherwise in the like colour. Hit tests use the cached bitmap's size, so they report no hit
 * until a draw has created it.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;

public class CommentsBubble implements PageDisplayActiveRegion {


	private final Article mArticle;
	private final int mCount;
	/**
	 * Shared by every bubble; createBitmap sets its text size on each rebuild.
	 */
	private static final TextPaint mPaint = new TextPaint();
	private static final Paint mLikeColor = new Paint();
	private static final Paint mHateColor;
	private final RectF mRect;
	private Bitmap mCached;
	private int mCachedCount;
	private float mCachedScale;
	
	static{
		mLikeColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_like));
		mLikeColor.setAntiAlias(true);
		
		mHateColor = new Paint();
		mHateColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_hate));
		mHateColor.setAntiAlias(true);
		
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Align.CENTER);
	}
	
	public CommentsBubble(Article article) {
		mArticle = article;
		mCount = article.getCommentsCount();
		// Needs a title with at least one rect; addCommentBubbles checks this before constructing.
		mRect = new RectF(article.getTitle().getRects().get(0).getRect());
	}


	@Override
	public RectF draw(Canvas canvas, float pageOffsetX, float pageOffsetY, float mCurrentScale, boolean showReflect) {
		if (mCount == 0) return null;
		
		if (mCachedScale != mCurrentScale || mCachedCount != mCount || mCached == null){
			createBitmap(mCurrentScale);
		}
		if (mCached == null) return null;
	
			// Only the cached bitmap is drawn. The method always returns null, so no rectangle is
			// recorded for bubbles.
			canvas.drawBitmap(mCached, mRect.right * mCurrentScale + pageOffsetX - mCached.getWidth() / 2 , mRect.top * mCurrentScale + pageOffsetY - mCached.getHeight(), null);
		return null;
		
	}


	/**
	 * Sizes scale with zoom and DPI. At scale 1 and DPI 2, padding is 8, the corner radius and
	 * tail height are 4, and the text size is 26. The text size never goes below 13 times DPI when
	 * zoomed out.
	 */
	private void createBitmap(float mCurrentScale) {
		float padding = 4 * mCurrentScale * GlobalConfiguration.DPI;
		float radius = padding / 2;
		float cathetus = padding / 2;
		float textSize = Math.max(13, 13 * mCurrentScale) * GlobalConfiguration.DPI;

		String textString = String.valueOf(mCount);
		mPaint.setTextSize(textSize);
		Rect textRect = new Rect();
		mPaint.getTextBounds(textString, 0, textString.length(), textRect);
		
		
		
		// Widens narrow text such as a single digit to its height, so the bubble body is at least
		// roughly square.
		if (textRect.width() < textRect.height()) {
			textRect.right = textRect.left + textRect.height();
		}
		RectF cornerRect = new RectF(0, 0, textRect.width() + 2 * padding, textRect.height() + 2 * padding + cathetus);
		
		if (mCached != null){
			mCached.recycle();
			mCached = null;
		}
		// On OutOfMemoryError mCached stays null, so draw returns without drawing and the next
		// draw tries again.
		try{
			mCached = Bitmap.createBitmap((int)Math.ceil( cornerRect.width()), (int)Math.ceil( cornerRect.height()), Config.ARGB_8888);
			mCachedScale = mCurrentScale;
			mCachedCount = mCount;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}
		Canvas canvas = new Canvas(mCached);
		Path corner = new Path();
		// The body leaves the bottom strip, one tail height tall, free for the downward-pointing
		// triangle centred below it.
		RectF rect = new RectF(0, 0, cornerRect.width(), cornerRect.height() - cathetus);
		corner.addRoundRect(rect, radius, radius, Direction.CCW);
		corner.moveTo(cornerRect.width() / 2, cornerRect.height());
		corner.lineTo(cornerRect.width() / 2 - cathetus, cornerRect.height() - cathetus);
		corner.lineTo(cornerRect.width() / 2 + cathetus, cornerRect.height() - cathetus);
		corner.lineTo(cornerRect.width() / 2, cornerRect.height());
		corner.close();
		
		canvas.drawPath(corner, ((mArticle.getVoteHateCount() > mArticle.getVoteLikeCount()) ? mHateColor : mLikeColor));
		canvas.drawText(textString, cornerRect.width() / 2, textRect.height() + padding, mPaint);
		canvas.save();
		
	}


	@Override
	public boolean intersects(RectF rect, float scale) {
		RectF mScaledRect = new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);	
		return mScaledRect.intersect(rect);
	}
	
	@Override
	public boolean intersects(float x, float y, float scale) {
		// x and y are compared with the rect scaled but not offset, so they must be in scaled page
		// coordinates.
		return (mCached != null && x > (mRect.right * scale - mCached.getWidth() / 2) && x < (mRect.right * scale + mCached.getWidth() / 2) &&
				y > mRect.top * scale - mCached.getHeight() && y < mRect.top * scale);
	}


	@Override
	public Object getActiveObject() {
		return mArticle;
	}

	
	@Override
	public RectF getRect(){
		return mRect;
	}
	
	@Override
	public boolean equals(Object o){
		// Two bubbles are equal when their title rects are equal, whatever their counts.
		return o instanceof CommentsBubble ? mRect.equals(((CommentsBubble) o).mRect) : false;
		
	}

}
