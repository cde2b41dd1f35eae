package com.evsanor.pressreader.android.core.layout;

import java.util.UUID;

/**
 * Link from an article to the article that continues or precedes it (a "jump"), given by the
 * target's AID and drawn in its rectangle.
 */
public class CrossArticleLink {
    private final Article mArticle;
    private final UUID mArticleId;
    private LayoutRect mRect;

    /**
     * @param article   the article the link belongs to
     * @param articleId AID of the linked article
     */
    public CrossArticleLink(Article article, UUID articleId) {
        mArticle = article;
        mArticleId = articleId;
    }

    /**
     * The linked article, looked up in the issue on each call because it may be parsed after the
     * link; null when the issue has no article with that AID.
     */
    public Article getArticle() {
        Issue issue = mArticle.getIssue();
        return issue != null ? issue.getArticle(mArticleId) : null;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public void setRect(LayoutRect rect) {
        mRect = rect;
    }
}
