/*
 * Base for article views that show an Article with an optional top image, keep the PDF controller
 * and listener for subclasses, and share one text scale. The scale is static, read from the user
 * settings when the class loads, stepped by increaseFontSize and decreaseFontSize within 1 to 5,
 * and saved back on each change.
 */
package com.evsanor.pressreader.android.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;

import ep.odyssey.PdfDocumentController;

public abstract class ArticleLayoutBase extends FrameLayout {

	/**
	 * Shared by every instance; changing it in one view affects all of them.
	 */
	protected static int mCurrentScale = GApp.sInstance.getUserSettings().getTextViewScale();
	protected PdfDocumentController mPdfController;
	protected Article mArticle;
	protected Image mTopImage;
	protected String mImageUrl;
	protected Listener mListener;

	public ArticleLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Article getArticle() {
		return mArticle;
	}

	/**
	 * Does nothing unless overridden.
	 */
	public void scrollToTop() {
	}

	public abstract void updateFontSize();
	
	public abstract void showArticle(Article article, String imageUrl, Image topImage);
	
	public abstract void updateView();		

	public int getTopImageHeight() {
		return 0;
	}

	public void setPdfController(PdfDocumentController pdfController) {
		mPdfController = pdfController;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Returns true only when the scale changed. Callers must call updateFontSize to apply the new
	 * size.
	 */
	public boolean increaseFontSize() {
		if (mCurrentScale < 5) {
			mCurrentScale++;
			GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
			return true;
		}
		return false;
	}

	public boolean decreaseFontSize() {
		if (mCurrentScale > 1) {
			mCurrentScale--;
			GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
			return true;
		}
		return false;
	}

	/**
	 * Receives long-press coordinates and scroll changes from the subclass.
	 */
	public interface Listener {
		void longPress(int x, int y);
		void scrollChanged(int l, int t, int oldl, int oldt);
	}
}
