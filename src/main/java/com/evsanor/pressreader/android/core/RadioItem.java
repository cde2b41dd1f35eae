/*
 * Builds a per-issue playlist of articles: sections of articles, page sizes, free-play limits, and
 * the saved playback position. One Load fetches the issue from the server: it attaches SAX
 * listeners to the response elements before sendRequest, so the result is filled as elements are
 * parsed. The other Load builds the same structure from a library item's page layout. Both return
 * null when no section with articles remains; otherwise they restore the current section, current
 * article and opened-article list from RadioItemDbAdapter. Callers navigate by section and article
 * index, and saveCurrentState writes the position back through the same adapter by updating or
 * inserting a row.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.trx.RadioItemDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class RadioItem {
    /**
     * Named group of articles. Its list is either filled after construction by the parse listener
     * in Load or copied from the given list.
     */
    public static class Section {
        private final String mTitle;
        private final List<RadioArticle> mArticles = new ArrayList<>();

        public Section(Attributes attributes) {
            this.mTitle = attributes.getValue("name");
        }

        public Section(String title, List<RadioArticle> articles) {
            this.mTitle = title;
            this.mArticles.addAll(articles);
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * One playable article with its page position, media URLs and vote counts. The three vote
     * fields are the only state changed after construction, through updateVoteData.
     */
    public static class RadioArticle {
        private final String mId;
        private final String mLongId;
        private final String mKey;
        private final String mTitle;
        private final String mRegionId;
        private final LayoutRect mLayout;
        private final int mPage;
        private final String mAudioUrl;
        private final String mImageUrl;
        private Rect mPictureBounds;

        private int mVoteUser;
        private int mVoteLikeCount;
        private int mVoteHateCount;

        /**
         * Every attribute read with Integer.parseInt must be present and a valid integer, or the
         * constructor throws NumberFormatException. The picture size is optional: if either part
         * is missing, mPictureBounds stays null.
         */
        public RadioArticle(Attributes attributes) {
            mId = attributes.getValue("article-id");
            mLongId = attributes.getValue("article-id-long");
            mKey = attributes.getValue("article-key");
            mTitle = attributes.getValue("title");
            mLayout = new LayoutRect(
                attributes.getValue("article-x"),
                attributes.getValue("article-y"),
                attributes.getValue("article-width"),
                attributes.getValue("article-height")
            );
            mAudioUrl = attributes.getValue("article-audio-url");
            mImageUrl = attributes.getValue("picture-url");
            if (attributes.getValue("picture-width") != null && attributes.getValue("picture-height") != null) {
                mPictureBounds = new Rect(0, 0, Integer.parseInt(attributes.getValue("picture-width")), Integer.parseInt(attributes.getValue("picture-height")));
            }
            mVoteUser = Integer.parseInt(attributes.getValue("user-vote"));
            mVoteLikeCount = Integer.parseInt(attributes.getValue("like-it-votes"));
            mVoteHateCount = Integer.parseInt(attributes.getValue("hate-it-votes"));
            mPage = Integer.parseInt(attributes.getValue("page-number"));

            // The region id takes the long article id, so getRegionId and getLongId return the
            // same value for parsed articles.
            mRegionId = attributes.getValue("article-id-long");
        }

        /**
         * Builds an article from layout data. The key reuses the long id, and no audio or image
         * URL is set.
         */
        public RadioArticle(Article article) {
            mId = article.getArticleUID();
            mLongId = article.getLongArticleId();
            mKey = mLongId;
            mTitle = article.getTitle().getText();
            // The article's area becomes both its layout and its picture bounds at the origin. For
            // example, a rect from (10,20) to (110,70) gives layout 10,20,100,50 and bounds
            // 0,0,100,50. With no area the layout is all zero and the bounds stay null.
            Rect rect = article.getRectArea(article.getRects());
            if (rect != null) {
                this.mLayout = new LayoutRect(rect.left, rect.top, rect.width(), rect.height());
                this.mPictureBounds = new Rect(0, 0, rect.width(), rect.height());
            } else {
                this.mLayout = new LayoutRect(0, 0, 0, 0);
            }
            this.mAudioUrl = "";
            this.mImageUrl = "";
            this.mVoteUser = article.getVoteUser();
            this.mVoteLikeCount = article.getVoteLikeCount();
            this.mVoteHateCount = article.getVoteHateCount();

            this.mPage = article.getPage().getNumber();
            this.mRegionId = article.getRegionId();
        }

        public String getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public LayoutRect getLayout() {
            return mLayout;
        }

        public String getAudioUrl() {
            return mAudioUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public Rect getImageBounds() {
            return mPictureBounds;
        }

        public int getPage() {
            return mPage;
        }

        public int getVoteUser() {
            return mVoteUser;
        }

        /**
         * Overwrites all three vote values at once; nothing is recomputed from the previous
         * values.
         */
        public void updateVoteData(int userVote, int likeCount, int hateCount) {
            mVoteUser = userVote;
            mVoteLikeCount = likeCount;
            mVoteHateCount = hateCount;
        }

        public int getVoteLikeCount() {
            return mVoteLikeCount;
        }

        public int getVoteHateCount() {
            return mVoteHateCount;
        }

        public String getRegionId() {
            return mRegionId;
        }

        public String getLongId() {
            return mLongId;
        }

        public String getKey() {
            return mKey;
        }
    }

    private String mLanguage;
    private Service mService;
    private String mLanguageIso;

    /**
     * Label and size of one page, stored in mPages under its page number.
     */
    public static class RadioPage {
        private final String mNumber;
        private final String mTitle;
        private final int mWidth;
        private final int mHeight;

        public RadioPage(Attributes attributes) {
            mNumber = attributes.getValue("page-number");
            mTitle = attributes.getValue("page-name");
            // Width and height must be integer attributes, while the page number is kept as the
            // string given.
            mWidth = Integer.parseInt(attributes.getValue("page-width"));
            mHeight = Integer.parseInt(attributes.getValue("page-height"));
        }

        public RadioPage(String pageNumber, String pageTitle, int pageWidth, int pageHeight) {
            mNumber = pageNumber;
            mTitle = pageTitle;
            mWidth = pageWidth;
            mHeight = pageHeight;
        }

        public String getNumber() {
            return mNumber;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    private RadioItem() {
    }

    private final List<Section> mSections = new ArrayList<>();
    /**
     * Maps page number to page; SparseArray returns null for an unknown number.
     */
    private final SparseArray<RadioPage> mPages = new SparseArray<>();
    private int mFreePlayDuration;
    private int mFreeArticles;
    private boolean mVoteDisabled;
    private String mBasePageImageUrl;
    private String mIssueId;

    /**
     * Saved playback position, restored in Load from the database and written back by
     * saveCurrentState.
     */
    public int mCurrentArticle = 0;
    public int mCurrentSection = 0;
    /**
     * Filled from the opened_articles column; duplicate entries are not removed.
     */
    public final List<String> mLicenseOpenedArticles = new ArrayList<>();
    public  String mNotificationTitle;

    /**
     * Any positive free-article count marks the issue as limited. Items built by the library Load
     * always have zero.
     */
    public boolean isLimited() {
        return mFreeArticles > 0;
    }

    public int getFreePlayDuration() {
        return mFreePlayDuration;
    }

    public int getFreeArticlesCount() {
        return mFreeArticles;
    }

    public boolean isVoteDisabled() {
        return mVoteDisabled;
    }

    public Section getSection(int sectionIndex) {
        return mSections.get(sectionIndex);
    }

    /**
     * Unlike getSection, an out-of-range index is logged and returns null instead of throwing.
     */
    public RadioArticle getArticle(int sectionIndex, int articleIndex) {
        RadioArticle article = null;
        try {
            Section section = mSections.get(sectionIndex);
            article = section.mArticles.get(articleIndex);
        } catch (IndexOutOfBoundsException err) {
            err.printStackTrace();
        }
        return article;

    }

    /**
     * The number is unboxed, so a null argument throws NullPointerException.
     */
    public RadioPage getPage(Integer pageNumber) {
        return mPages.get(pageNumber.intValue());
    }

    public int getSectionsCount() {
        // Returns the index of the last section, not the count: three sections give 2, and an
        // empty list would give -1.
        return mSections.size() - 1;
    }

    public int getArticlesCount(int sectionIndex) {
        // Same convention as getSectionsCount: returns the last valid article index, so a section
        // with four articles gives 3.
        return mSections.get(sectionIndex).mArticles.size() - 1;
    }

    public String getPageImageUrl(int height, int pageIndex) {
        // Fills the two placeholders appended in Load, height first and page second; for example,
        // 800 and 3 give the base URL followed by &height=800&page=3.
        return String.format(Locale.US, mBasePageImageUrl, height, pageIndex);
    }

    public String getIssueId() {
        return mIssueId;
    }

    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    public void initNotificationTitle(String serviceHeader, Date date) {
        // Produces the header followed by the date in parentheses: a two-digit day, an English
        // short month name and a four-digit year.
        mNotificationTitle = String.format("%1$s (%2$s)", serviceHeader, new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date));
    }

    /**
     * All parse listeners must be attached before sendRequest, because the fields are read only
     * after that call returns. Any exception from the request or the parse is logged, and the
     * method returns null.
     */
    public static RadioItem Load(String cid, Date issueDate, Service service) {
        final RadioItem result = new RadioItem();
        // The issue id is the cid followed by the date as eight digits (year, month, day); the
        // request body uses the dashed form of the same date.
        result.mIssueId = cid + new SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate);
        HttpRequestHelper request = new HttpRequestHelper("get-newspaper-radio");
        request.setRequestBody(String.format("<cid>%s</cid><issueDate>%s</issueDate>", cid, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issueDate)));

        Element issueElement = request.getResponseElement().getChild("issue");
        issueElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                result.mFreePlayDuration = Integer.parseInt(attributes.getValue("free-play-duration"));
                result.mFreeArticles = Integer.parseInt(attributes.getValue("free-articles"));
                // Only the exact string 1 disables voting; a missing attribute leaves voting
                // enabled.
                result.mVoteDisabled = "1".equals(attributes.getValue("vote-disabled"));
            }
        });

        Element urlElement = request.getResponseElement().getChild("page-image-url");
        urlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The two %s placeholders are filled later by getPageImageUrl.
                result.mBasePageImageUrl = body + "&height=%s&page=%s";
            }
        });

        Element pageElement = request.getResponseElement().getChild("pages").getChild("page");
        pageElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A repeated page number replaces the page stored earlier.
                result.mPages.put(Integer.parseInt(attributes.getValue("page-number")), new RadioPage(attributes));
            }
        });

        // Holds the section being filled, so the article listener knows where to add and the next
        // section start can check whether it stayed empty.
        final NDWrapper<Section> lastSectionRef = new NDWrapper<>();
        Element sectionElement = request.getResponseElement().getChild("sections").getChild("section");
        sectionElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A section that ended with no articles is dropped when the next one starts. For
                // example, A with two articles, B with none and C with one leave A and C. The
                // dropped section is the last list entry because it was the most recent add.
                if (lastSectionRef.value != null) {
                    if (lastSectionRef.value.mArticles.size() == 0) {
                        result.mSections.remove(result.mSections.size() - 1);
                    }
                }
                lastSectionRef.value = new Section(attributes);
                result.mSections.add(lastSectionRef.value);
            }
        });

        Element articleElement = sectionElement.getChild("articles").getChild("article");
        articleElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Articles go to the most recently opened section. The article element is nested
                // inside the section element, so that section's start listener has already set the
                // reference.
                lastSectionRef.value.mArticles.add(new RadioArticle(attributes));
            }
        });

        try {
            request.sendRequest(service);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // No later section start follows the final section, so the same empty-section check runs
        // once more here.
        if (lastSectionRef.value != null) {
            if (lastSectionRef.value.mArticles.size() == 0) {
                result.mSections.remove(result.mSections.size() - 1);
            }
        }
        // An issue without any article is treated like a failed load.
        if (result.mSections.size() == 0) return null;

        // Restores the saved position. Each row overwrites the current section and article, so the
        // last row wins, while opened articles accumulate across rows.
        Cursor cursor = RadioItemDbAdapter.getData(service.getId(), result);
        if (cursor != null) {
            try {
                int currentArticleColumnIndex = cursor.getColumnIndex("current_article");
                int currentSectionColumnIndex = cursor.getColumnIndex("current_section");
                int openedArticlesColumnIndex = cursor.getColumnIndex("opened_articles");
                while (cursor.moveToNext()) {
                    result.mCurrentArticle = cursor.getInt(currentArticleColumnIndex);
                    result.mCurrentSection = cursor.getInt(currentSectionColumnIndex);
                    String articles = cursor.getString(openedArticlesColumnIndex);
                    // The stored value is cut at its outer characters, split on commas and
                    // trimmed, so [12, 34] gives 12 and 34. A value of two characters or fewer
                    // adds nothing.
                    if (!TextUtils.isEmpty(articles) && articles.length() > 2)
                        for (String s : articles.substring(1, articles.length() - 1).split(",")) {
                            result.mLicenseOpenedArticles.add(s.trim());
                        }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds the playlist from the item's layout, with no free-play limits and an empty page image
     * base URL.
     */
    public  static RadioItem Load(MyLibraryItem mli) {
        final RadioItem result = new RadioItem();
        result.mIssueId = mli.getIssueId();
        result.mFreePlayDuration = 0;
        result.mFreeArticles = 0;
        result.mVoteDisabled = mli.isVoteDisabled();
        result.mBasePageImageUrl = "";
        // Keyed by the page's section name. LinkedHashMap keeps sections in the order their first
        // page appears, and later pages of the same section append to it.
        final Map<String, Section> sections = new LinkedHashMap<>();
        Observable.from(mli.getLayout().getPages())
                .filter(new Func1<Page, Boolean>() {
                    @Override
                    public Boolean call(Page page) {
                        // The filter also records every page in mPages, including pages without
                        // articles, before it drops those pages from the stream.
                        result.mPages.put(page.getNumber(), new RadioPage(String.valueOf(page.getNumber()), page.getName(), page.getRect().width, page.getRect().height));
                        return page.getArticles() != null && !page.getArticles().isEmpty();
                    }
                })
                .forEach(new Action1<Page>() {
                    @Override
                    public void call(Page page) {
                        final List<RadioArticle> articles = new ArrayList<>();
                        for (Article article: page.getArticles())
                            articles.add(new RadioArticle(article));

                        if (articles.size() > 0) {
                            Section section = sections.get(page.getSection());
                            if (section == null) {
                                sections.put(page.getSection(), new Section(page.getSection(), articles));
                            } else {
                                section.mArticles.addAll(articles);
                            }
                        }
                    }
                });

        result.mSections.addAll(sections.values());
        if (result.mSections.size() == 0) return null;


        // State is restored only when the item's service name resolves to a service; otherwise the
        // position stays at section 0, article 0.
        Service service = ServiceManager.getByName(mli.getServiceName());
        if (service != null) {
            Cursor cursor = RadioItemDbAdapter.getData(service.getId(), result);
            if (cursor != null) {
                try {
                    int currentArticleColumnIndex = cursor.getColumnIndex("current_article");
                    int currentSectionColumnIndex = cursor.getColumnIndex("current_section");
                    int openedArticlesColumnIndex = cursor.getColumnIndex("opened_articles");
                    while (cursor.moveToNext()) {
                        result.mCurrentArticle = cursor.getInt(currentArticleColumnIndex);
                        result.mCurrentSection = cursor.getInt(currentSectionColumnIndex);
                        // Same bracketed, comma-separated format as in the network Load.
                        String articles = cursor.getString(openedArticlesColumnIndex);
                        if (!TextUtils.isEmpty(articles) && articles.length() > 2)
                            for (String s : articles.substring(1, articles.length() - 1).split(",")) {
                                result.mLicenseOpenedArticles.add(s.trim());
                            }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Neither Load sets mService, so this writes nothing until setService has been called.
     */
    public void saveCurrentState() {
        if (mService != null) {
            saveCurrentState(mService.getId());
        }
    }

    public void saveCurrentState(long serviceId) {
        // Chooses update or insert by whether a row already exists for this service and item; if
        // the cursor is null, nothing is saved.
        Cursor c = RadioItemDbAdapter.getData(serviceId, this);
        if (c != null) {
            if (c.getCount() > 0) {
                RadioItemDbAdapter.update(serviceId, this);
            } else {
                RadioItemDbAdapter.insert(serviceId, this);
            }
            c.close();
        }
    }

    public Service getService() {
        return mService;
    }

    public void setService(Service service) {
        mService = service;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguageIso() {
        return mLanguageIso;
    }

    public void setLanguageIso(String languageIso) {
        this.mLanguageIso = languageIso;
    }
}
