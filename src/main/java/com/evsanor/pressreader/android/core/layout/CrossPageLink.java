package com.evsanor.pressreader.android.core.layout;

/**
 * Link from an article to another page of the issue (1-based page number), drawn in its
 * rectangle.
 */
public class CrossPageLink {
    private final Article mArticle;
    private final int mPageNumber;
    private LayoutRect mRect;

    public CrossPageLink(Article article, int pageNumber) {
        mArticle = article;
        mPageNumber = pageNumber;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public void setRect(LayoutRect rect) {
        mRect = rect;
    }
}
