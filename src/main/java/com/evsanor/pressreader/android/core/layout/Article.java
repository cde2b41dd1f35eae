/*
 * Models one article of a newspaper issue layout and builds articles either from SAX callbacks
 * over an XML layout or from a JSON chunk, through the nested Loader. The XML path shares one
 * in-progress Article across the start, child and end listeners, so it depends on the parser
 * firing an article's start before its children and its end after them. Body text is either read
 * from an entry in the issue's layout zip, with optional soft hyphens added from a companion ".h"
 * entry, or taken ready-made from the JSON. Articles continued elsewhere are chained through
 * from/to cross links, and text, images, the base article and the radio region are all gathered by
 * walking that chain in reading order.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Article {
    /**
     * Page areas the article occupies, filled from "rect" elements by the XML loader; unparseable
     * rect bodies are dropped rather than stored.
     */
    private final List<LayoutRect> mRects = new ArrayList<>();
    /**
     * Position of the article in load order, taken from the loader's running counter, or from
     * "Idx" for JSON articles.
     */
    private int mIdx;
    private Issue mIssue;
    private Page mPage;
    private String mArticleUId;
    private String mRegionId;
    /**
     * Name of the zip entry inside the issue layout file holding the plain text; null or empty
     * means the article contributes no text.
     */
    private String mTextFileName;
    /**
     * Only the JSON loader fills this; XML-loaded articles leave it null and read their text from
     * the zip on every request.
     */
    private List<String> mTextLines;
    private double mRate;
    private TextBlock mTitle;
    private TextBlock mSubtitle;
    private TextBlock mCopyright;
    private TextBlock mByline;
    private TextBlock mSubsection;
    private TextBlock mAnnotation;
    private List<Image> mImages = new ArrayList<>();
    private CrossArticleLink mArticleLinkFrom;
    private CrossArticleLink mArticleLinkTo;
    private CrossPageLink mPageLinkTo;
    private int mVoteUser;
    private int mVoteLikeCount;
    private int mVoteHateCount;
    private String mLongArticleId;

    private String mBookmarkId;
    private int mCommentsCount;


    /**
     * Private so that articles are only created through Loader, which fills the fields directly.
     */
    private Article() {
    }

    public int getIdx() {
        return mIdx;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public Page getPage() {
        return mPage;
    }

    public String getArticleUID() {
        return mArticleUId;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public TextBlock getTitle() {
        return mTitle;
    }

    public TextBlock getSubtitle() {
        return mSubtitle;
    }

    public TextBlock getCopyright() {
        return mCopyright;
    }

    public TextBlock getByline() {
        return mByline;
    }

    public TextBlock getSubsection() {
        return mSubsection;
    }

    public TextBlock getAnnotation() {
        return mAnnotation;
    }

    public CrossArticleLink getArticleLinkFrom() {
        return mArticleLinkFrom;
    }

    public CrossArticleLink getArticleLinkTo() {
        return mArticleLinkTo;
    }

    public CrossPageLink getPageLinkTo() {
        return mPageLinkTo;
    }

    public List<String> getTextLines() throws IOException {
        // A null list means the article came from XML, so the text is read from the layout zip,
        // following the linked chain without hyphenation; nothing is cached, so each call reopens
        // the zip.
        if (mTextLines == null)
            return getTextLines(true, false);
        else return mTextLines;
    }

    public double getRate() {
        return mRate;
    }

    public List<String> getTextLines(boolean followLinkedArticles,
                                     boolean hyphenate) throws IOException {
        ZipFile zipFile = null;

        try {
            // The zip is opened per call and closed in the finally block, so callers reading many
            // articles may prefer the overload that takes an open ZipFile.
            zipFile = new ZipFile(mIssue.getLayoutFile());
            return getTextLines(zipFile, followLinkedArticles, hyphenate);
        } finally {
            if (zipFile != null)
                try {
                    zipFile.close();
                } catch (java.io.IOException e) {
                    // ignore
                }
        }
    }

    public List<String> getTextLines(ZipFile layout, boolean followLinkedArticles, boolean hyphenate) throws IOException {

        List<String> result = new ArrayList<>();
        int lastIdx;

        // Articles come back in reading order from the chain head, so continued texts are joined
        // in order.
        for (Article article : buildLinkedArticlesList(followLinkedArticles)) {
            if (article.mTextFileName == null || article.mTextFileName.length() == 0) {
                continue;
            }

            // The entry is looked up by name in the caller's open zip; the caller keeps ownership
            // and closes it.
            String text = FileUtil
                    .readStream(
                            layout
                                    .getInputStream(layout
                                            .getEntry(article.mTextFileName)))
                    .toString();

            // Hyphenation only applies when the companion entry exists; without it the text is
            // used unchanged.
            if (hyphenate) {
                DataInputStream in = null;

                try {
                    ZipEntry extra = layout.getEntry(article.mTextFileName
                            + ".h");

                    if (extra != null) {
                        in = new DataInputStream(new BufferedInputStream(
                                layout.getInputStream(extra)));

                        // the .h entry holds little-endian 16-bit hyphenation positions
                        int count = (int) (extra.getSize() / 2);

                        StringBuilder newText = new StringBuilder();
                        lastIdx = 0;

                        // Each position splits the text and a soft hyphen is inserted there; e.g.
                        // "newspaper" with positions 3 and 5 becomes "new", hyphen, "sp", hyphen,
                        // then the tail "aper".
                        for (int i = 0; i < count; ++i) {
                            short pos_short = Short.reverseBytes(in.readShort());
                            int pos = pos_short & 0xffff;

                            // Positions must not move backwards or past the end, because substring
                            // would throw; such positions are skipped and the previous split point
                            // is kept.
                            if (pos < lastIdx || pos > text.length()) {
                                // incorrect input skip
                                continue;
                            }

                            newText.append(text.substring(lastIdx, pos));
                            newText.append('\u00AD');

                            lastIdx = pos;
                        }

                        // The tail after the last accepted position is copied so no text is lost.
                        if (lastIdx < text.length()) {
                            newText.append(text.substring(lastIdx));
                        }

                        text = newText.toString();
                    }
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (java.io.IOException e) {
                            // ignore
                        }
                }
            }

            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new StringReader(text));
                String line;

                while ((line = reader.readLine()) != null) {
                    // Whitespace-only lines are dropped, but kept lines are not trimmed.
                    if (!TextUtils.isEmpty(line.trim())) {
                        result.add(line);
                    }
                }
            } finally {
                if (reader != null)
                    reader.close();
            }
        }

        return result;
    }

    /**
     * Computes the bounding box of the given rects, returning null for a null or empty list.
     */
    public Rect getRectArea(List<LayoutRect> rects) {
        Rect rect = null;
        if (rects != null && !rects.isEmpty()) {
            for (LayoutRect lRect : rects) {
                if (rect == null)
                    rect = lRect.getRect(); // init rect coordinate system
                else {
                    rect.left = Math.min(rect.left, lRect.x);
                    rect.top = Math.min(rect.top, lRect.y);
                    rect.bottom = Math.max(rect.bottom, lRect.y
                            + lRect.height);
                    rect.right = Math.max(rect.right, lRect.x + lRect.width);
                }

            }
        }
        return rect;
    }

    public List<LayoutRect> getRects() {
        return mRects;
    }

    /**
     * Collects images over the whole linked chain in reading order, returning null instead of an
     * empty list when none are found.
     */
    public List<Image> getImages() {
        List<Image> images = new ArrayList<>();

        for (Article article : buildLinkedArticlesList(true)) {
            if (article.mImages == null || article.mImages.size() == 0) {
                continue;
            }

            for (Image image : article.mImages) {
                images.add(image);
            }
        }

        if (images.size() == 0) {
            images = null;
        }

        return images;
    }

    /*
     * This function returns list of linked articles articles that are linked
     * from the begin of linked articles and continues to the end
     */
    public List<Article> buildLinkedArticlesList(boolean followLinkedArticles) {
        List<Article> result = new ArrayList<>();
        result.add(this);

        // if the article is marked as 'single article' we do not
        // follow any linked articles
        if (followLinkedArticles) {
            // if current article has a link from other article we continue until
            // the begin of the linked articles
            Article tmpArticle = this;
            Article nextArticle;
            // Walks backwards through the "from" links, inserting each predecessor at the front so
            // the list starts at the chain head.
            while (tmpArticle.mArticleLinkFrom != null) {
                nextArticle = tmpArticle.mArticleLinkFrom.getArticle();
                // Stopping on an article already in the list ends the walk on circular links; e.g.
                // A to B to A yields only A and B.
                if (nextArticle == null || result.contains(nextArticle)) {
                    break;
                }

                result.add(0, nextArticle);
                tmpArticle = nextArticle;
            }

            // if current article has a link to other article we continue until
            // the last linked article
            tmpArticle = this;
            // Then walks forwards from this article through the "to" links, appending each
            // successor; e.g. B linked from A and to C gives A, B, C.
            while (tmpArticle.mArticleLinkTo != null) {
                nextArticle = tmpArticle.mArticleLinkTo.getArticle();
                if (nextArticle == null || result.contains(nextArticle)) {
                    break;
                }

                result.add(nextArticle);
                tmpArticle = nextArticle;
            }
        }

        return result;
    }

    public int getVoteUser() {
        return mVoteUser;
    }

    public int getVoteLikeCount() {
        return mVoteLikeCount;
    }

    public int getVoteHateCount() {
        return mVoteHateCount;
    }

    public void updateVoteData(int voteUser, int voteLikeCount,
                               int voteHateCount) {
        mVoteUser = voteUser;
        mVoteLikeCount = voteLikeCount;
        mVoteHateCount = voteHateCount;
    }

    /**
     * Returns the region of the first article in the chain flagged as radio found, falling back to
     * the chain head; the list is never empty since it always holds this article.
     */
    public String getRadioBaseRegionId() {
        List<Article> linkedArticles = buildLinkedArticlesList(true);

        for (Article article : linkedArticles) {
            if (article.isRadioFound()) {
                return article.getRegionId();
            }
        }

        return linkedArticles.get(0).getRegionId();
    }

    /**
     * The head of the linked chain, or this article when it has no predecessor.
     */
    public Article getBaseArticle() {
        List<Article> linkedArticles = buildLinkedArticlesList(true);
        return linkedArticles.get(0);
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public void setLongArticleId(String articleId) {
        mLongArticleId = articleId;
    }

    public String getLongArticleId() {
        // Falls back to the region id when no "article-key" or JSON key was set.
        return !TextUtils.isEmpty(mLongArticleId) ? mLongArticleId : mRegionId;
    }

    /**
     * Matches against the string form of each image's region GUID across the whole linked chain;
     * regid must be non-null since equals is called on it.
     */
    public Image getImageByRegionId(String regid) {
        List<Image> images = getImages();
        if (images == null) {
            return null;
        }

        for (Image image : images) {
            if (regid.equals(image.getRegionGuid().toString())) {
                return image;
            }
        }

        return null;
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    public void setBookmarkId(String mBookmarkId) {
        this.mBookmarkId = mBookmarkId;
    }


    /**
     * Radio playback is enabled by default; the found flag starts false and is set from outside.
     */
    private boolean mRadioEnabled = true;
    private boolean mRadioFound;

    public void setRadioEnabled(boolean radioEnabled) {
        mRadioEnabled = radioEnabled;
    }

    public boolean isRadioEnabled() {
        return mRadioEnabled;
    }

    public void setRadioFound(boolean radioFound) {
        mRadioFound = radioFound;
    }

    public boolean isRadioFound() {
        return mRadioFound;
    }

    public static class Loader {
        /**
         * Created lazily when the first article finishes, so it stays null until then and after
         * reset.
         */
        private List<Article> mArticles = null;
        /**
         * Counter shared over all articles parsed by this loader, giving each its index.
         */
        private int mIdx = 0;
        /**
         * Page assigned to articles as they start, so setPage must be called before the page's
         * articles are parsed.
         */
        private Page mPage;
        /**
         * The article currently being parsed; every child listener writes into it, so it is only
         * valid between an article's start and end.
         */
        private Article mArticle;

        public Loader(final Issue issue, Element articlesE) {
            // One loader per child element type is reused across articles; the end listener
            // collects and resets each of them.
            final TextBlock.Loader titleLoader = new TextBlock.Loader(
                    articlesE.getChild("title"));
            final TextBlock.Loader subtitleLoader = new TextBlock.Loader(
                    articlesE.getChild("subtitle"));
            final TextBlock.Loader copyrightLoader = new TextBlock.Loader(
                    articlesE.getChild("copyright"));
            final TextBlock.Loader bylineLoader = new TextBlock.Loader(
                    articlesE.getChild("byline"));
            final TextBlock.Loader subsectionLoader = new TextBlock.Loader(
                    articlesE.getChild("subsection"));
            final TextBlock.Loader annotationLoader = new TextBlock.Loader(
                    articlesE.getChild("annotation"));
            final Image.Loader imagesLoader = new Image.Loader(
                    articlesE.getChild("image"));

            articlesE.setStartElementListener(new StartElementListener() {

                @Override
                public void start(Attributes attributes) {
                    mArticle = new Article();
                    // Post-increment gives the first article index 0, the second 1, and so on
                    // until reset.
                    mArticle.mIdx = mIdx++;
                    mArticle.mIssue = issue;
                    mArticle.mPage = mPage;
                    mArticle.mArticleUId = attributes.getValue("AID");
                    mArticle.mRegionId = attributes.getValue("region-id");
                    mArticle.mLongArticleId = attributes.getValue("article-key");

                    String articleRateStr = attributes
                            .getValue("article-rate");
                    // Parsed with a Canadian number format, so "1.5" becomes 1.5; a missing, empty
                    // or unparseable value leaves the rate at 0.
                    if (articleRateStr != null && articleRateStr.length() > 0) {
                        try {
                            mArticle.mRate = NumberFormat.getInstance(Locale.CANADA).parse(articleRateStr)
                                            .doubleValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The article is registered with the issue at start, before its children and
                    // end are handled, so the issue sees it while partly filled.
                    issue.addArticle(mArticle);
                    // Points the image loader at the new article so images parsed next belong to
                    // it.
                    imagesLoader.setArticle(mArticle);
                }
            });

            articlesE.getChild("text").setStartElementListener(
                    new StartElementListener() {

                        @Override
                        public void start(Attributes attributes) {
                            mArticle.mTextFileName = attributes
                                    .getValue("file");
                        }
                    });

            articlesE.getChild("rect").setEndTextElementListener(
                    new EndTextElementListener() {

                        @Override
                        public void end(String body) {
                            LayoutRect rect = LayoutRect.create(body);

                            if (rect != null) {
                                mArticle.mRects.add(rect);
                            }
                        }
                    });

            Element crossLinkEl = articlesE.getChild("toCrossLinkArticle");
            crossLinkEl.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // The link is created on the element's start so the nested rect listener below
                    // has an object to set its rect on.
                    mArticle.mArticleLinkTo = new CrossArticleLink(mArticle,
                            UUID.fromString(attrs.getValue("AID")));
                }
            });

            crossLinkEl.getChild("rect").setEndTextElementListener(
                    new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            LayoutRect rect = LayoutRect.create(body);

                            if (rect != null) {
                                mArticle.mArticleLinkTo.setRect(rect);
                            }
                        }
                    });

            crossLinkEl = articlesE.getChild("fromCrossLinkArticle");
            crossLinkEl.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    mArticle.mArticleLinkFrom = new CrossArticleLink(mArticle,
                            UUID.fromString(attrs.getValue("AID")));
                }
            });

            crossLinkEl.getChild("rect").setEndTextElementListener(
                    new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            LayoutRect rect = LayoutRect.create(body);

                            if (rect != null) {
                                mArticle.mArticleLinkFrom.setRect(rect);
                            }
                        }
                    });

            crossLinkEl = articlesE.getChild("toCrossLinkPage");
            crossLinkEl.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // The target page number comes from the "PageNo" attribute as a decimal
                    // integer.
                    mArticle.mPageLinkTo = new CrossPageLink(mArticle, Integer
                            .parseInt(attrs.getValue("PageNo")));
                }
            });

            crossLinkEl.getChild("rect").setEndTextElementListener(
                    new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            LayoutRect rect = LayoutRect.create(body);

                            if (rect != null) {
                                mArticle.mPageLinkTo.setRect(rect);
                            }
                        }
                    });

            articlesE.setEndElementListener(new EndElementListener() {

                @Override
                public void end() {
                    // Each block loader is read and then reset, so its content does not leak into
                    // the next article.
                    mArticle.mTitle = titleLoader.getTextBlock();
                    titleLoader.reset();
                    mArticle.mSubtitle = subtitleLoader.getTextBlock();
                    subtitleLoader.reset();
                    mArticle.mCopyright = copyrightLoader.getTextBlock();
                    copyrightLoader.reset();
                    mArticle.mByline = bylineLoader.getTextBlock();
                    bylineLoader.reset();
                    mArticle.mSubsection = subsectionLoader.getTextBlock();
                    subsectionLoader.reset();
                    mArticle.mAnnotation = annotationLoader.getTextBlock();
                    annotationLoader.reset();
                    mArticle.mImages = imagesLoader.getImages();
                    imagesLoader.reset();

                    if (mArticles == null) {
                        mArticles = new ArrayList<>();
                    }

                    // An article without a title element gets an empty TextBlock, so XML-loaded
                    // articles always have a non-null title.
                    if (mArticle.mTitle == null) {
                        mArticle.mTitle = new TextBlock();
                    }

                    mArticles.add(mArticle);
                }
            });
        }

        /**
         * Builds exactly one article from a JSON chunk; its text lines are filled here, so
         * getTextLines() never touches the zip for it.
         */
        public Loader(final JSONObject chunk, final Issue issue, final Page page) {
            mArticle = new Article();
            mArticle.mRegionId = chunk.optString("Id");

            if (!chunk.isNull("Title")) {
                mArticle.mTitle = new TextBlock(chunk.optString("Title"));
            }

            if (!chunk.isNull("Byline")) {
                mArticle.mByline = new TextBlock(chunk.optString("Byline"));
            }

            // "ArticleIdUUID" wins over "Uid" when both are present; with neither the UID stays
            // null.
            if (!chunk.isNull("ArticleIdUUID")) {
                mArticle.mArticleUId = chunk.optString("ArticleIdUUID");
            } else if (!chunk.isNull("Uid")) {
                mArticle.mArticleUId = chunk.optString("Uid");
            }

            // Missing "Idx" gives index 0.
            mArticle.mIdx = chunk.optInt("Idx");
            mArticle.mPage = page;
            mArticle.mIssue = issue;

            mArticle.mTextLines = new ArrayList<>();
            JSONArray blocks = chunk.optJSONArray("Blocks");
            // Text source precedence: the "Text" of each entry in "Blocks", else "Text" when
            // "fullText" is absent or null, else "fullText" split on newlines.
            if (blocks != null) {
                for (int i = 0; i < blocks.length(); i++) {
                    mArticle.mTextLines.add(blocks.optJSONObject(i).optString("Text"));
                }
            } else if (chunk.isNull("fullText")) {
                final String text = chunk.optString("Text");
                mArticle.mTextLines.add(text);
            } else {
                final String fulltext = chunk.optString("fullText");
                mArticle.mTextLines.addAll(Arrays.asList(fulltext.split("\n")));
            }

            if (!chunk.isNull("Subtitle")) {
                mArticle.mSubtitle = new TextBlock(chunk.optString("Subtitle"));
            }

            if (!chunk.isNull("copyright")) {
                mArticle.mCopyright = new TextBlock(chunk.optString("copyright"));
            }

            if (!chunk.isNull("annotation")) {
                mArticle.mAnnotation = new TextBlock(chunk.optString("annotation"));
            }

            // The capitalised key is checked second, so it overrides the lowercase one when both
            // exist.
            if (!chunk.isNull("Annotation")) {
                mArticle.mAnnotation = new TextBlock(chunk.optString("Annotation"));
            }

            // Missing "Rate" yields NaN from optDouble rather than 0.
            mArticle.mRate = chunk.optDouble("Rate");

            if (mArticles == null) {
                mArticles = new ArrayList<>();
            }

            mArticles.add(mArticle);
        }

        public void setPage(Page page) {
            mPage = page;
        }

        /**
         * Clears the collected list and restarts indexing at 0, for reuse on another set of
         * articles.
         */
        public void reset() {
            mArticles = null;
            mIdx = 0;
        }

        public List<Article> getArticles() {
            return mArticles;
        }
    }


    /**
     * Builds a short text for sharing: title, byline, issue title and date, followed by an
     * excerpt, a "more" link and a footer.
     */
    public String generatePlainArticleText(String moreLink) {
        StringBuilder finalHtmlText = new StringBuilder();
        // add annotation text -> that's plain text, so add first.
        if (getAnnotation() != null && !TextUtils.isEmpty(getAnnotation().getText())) {
            finalHtmlText.append(getAnnotation().getText());
            finalHtmlText.append(". ");
        }

        //generate text part of article
        List<String> articleTextLines;
        try {
            articleTextLines = getTextLines();
            if (articleTextLines != null) {
                // Lines are joined with no separator, and the limit is checked after each append,
                // so the excerpt can run past 255 characters; e.g. at 200 characters a
                // 100-character line is still added, giving 300, and then the loop stops.
                for (String articleTextLine : articleTextLines) {
                    finalHtmlText.append(articleTextLine);
                    if (finalHtmlText.length() > 255) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // title, byline, issue and date, followed by the text part
        StringBuilder additionalPart = new StringBuilder();
        if (getTitle() != null && !TextUtils.isEmpty(getTitle().getText()))
            additionalPart.append(getTitle().getText()).append("\n");

        if (getByline() != null && !TextUtils.isEmpty(getByline().getText()))
            additionalPart.append(getByline().getText()).append("\n");

        if (getIssue() != null && !TextUtils.isEmpty(getIssue().getTitle()))
            additionalPart.append(getIssue().getTitle()).append("\n");

        Date issueDate = getIssue().getDate();
        // A date at the zero epoch is treated as no date and omitted.
        if (issueDate != null && !issueDate.equals(new Date(0L))) {
            // The date pattern uses the device's default locale for the month name.
            DateFormat format = new SimpleDateFormat("d MMMM yyyy");
            additionalPart.append(format.format(issueDate));
        }

        additionalPart.append("\n").append(finalHtmlText).append("...");
        // The localized "more" label is wrapped in an HTML anchor pointing at moreLink, inserted
        // without escaping.
        additionalPart.append(String.format("<a href=\"%s\">%s</a>", moreLink, GApp.sInstance.getResources().getString(R.string.more)));
        additionalPart.append("\n").append(GApp.sInstance.getFooter(GApp.sInstance.getString(R.string.copyright_send_by_email), GApp.sInstance.getString(R.string.copyright_receipt_email)));
        return additionalPart.toString();
    }
}
