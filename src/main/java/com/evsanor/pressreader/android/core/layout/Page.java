/*
 * Holds one page of an issue: its number, name, section, size rectangle, zoom scales and the
 * articles and links on it. It answers layout questions such as which pages neighbour it, which
 * side of a spread it sits on and which article lies under a point. Pages are built by Loader from
 * SAX page elements (with nested link and article loaders) or from a JSON object, and by
 * LoaderFromLicenseXml, which then inserts the batch through PageDbAdapter. loadFromDb and
 * getFirstPageRect read stored pages back through PageDbAdapter. Navigation and side checks branch
 * on the issue's right-to-left flag, so mIssue must be set before they are used, and article
 * lookups work in full-page coordinates.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.view.View;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Page {

    /**
     * Run of pages sharing a section; it starts as the single page it was created with, and only
     * EndPage can move afterwards.
     */
    public static class Section {
        public final Page StartPage;
        public Page EndPage;

        public Section(Page startPage) {
            StartPage = startPage;
            EndPage = startPage;
        }
    }

    private Issue mIssue;
    private int mNumber;
    private String mName;
    private String mSection;
    private LayoutRect mRect;
    private int[] mZoomScales;

    private List<Link> mLinks;
    private List<Article> mArticles;

    public ArrayList<Expunge> mExpunges;

    public Issue getIssue() {
        return mIssue;
    }

    public int getNumber() {
        return mNumber;
    }

    public String getName() {
        return mName;
    }

    public String getSection() {
        return mSection;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public int[] getZoomScales() {
        return mZoomScales;
    }

    /**
     * Joins the zoom scales with commas and no spaces, e.g. {100, 200, 400} gives "100,200,400"
     * and an empty array gives an empty string; mZoomScales must not be null.
     */
    public String getZoomScalesString(){
        boolean first = true;
        StringBuilder s = new StringBuilder();
        for (int i : mZoomScales) {
            if(first){
                first = false;
            }else{
                s.append(',');
            }
            s.append(i);
        }
        return s.toString();
    }

    public List<Link> getLinks() {
        return mLinks;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    /**
     * The issue's page list is indexed from zero. Left-to-right asks for index mNumber and
     * right-to-left for index mNumber - 2, so page 5 gives index 5 or 3. Out-of-range indexes give
     * null instead of throwing.
     */
    public Page getNextPage() {
        int pageNumber = mNumber;
        if (mIssue.isRightToLeft()) {
            pageNumber = mNumber - 2;
        }
        return getPage(pageNumber);
    }

    /**
     * The bounds check keeps navigation from throwing past either end; callers get null there
     * instead.
     */
    private Page getPage(int number) {
        return (number >= 0 && number < mIssue.getPages().size()) ? mIssue.getPages().get(number) : null;
    }

    /**
     * Mirror of getNextPage: left-to-right uses index mNumber - 2 and right-to-left uses index
     * mNumber.
     */
    public Page getPrevPage() {
        int pageNumber = mNumber;
        if (!mIssue.isRightToLeft()) {
            pageNumber = mNumber - 2;
        }
        return getPage(pageNumber);
    }

    /**
     * In right-to-left issues the highest number counts as first, e.g. page 12 of 12; otherwise
     * page 1 does.
     */
    public boolean isFirstPage() {
        boolean result = true;
        if (mIssue.isRightToLeft()) {
            if (mNumber != mIssue.getPages().size()) {
                result = false;
            }
        } else {
            if (mNumber != 1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True for the final spread rather than the final page. Read left to right with an odd page
     * count, both of the last two numbers qualify, e.g. pages 6 and 7 of 7; with an even count
     * only the last does. Right-to-left always needs page 1.
     */
    public boolean isLastPages(){
        boolean result = true;
        if ( mIssue.getPages().size() % 2 == 0.0 ) {
            if(mIssue.isRightToLeft()){
                if(mNumber != 1){
                    result = false;
                }
            }else{
                if (mNumber != mIssue.getPages().size()) {
                    result = false;
                }
            }
        } else {
            if(mIssue.isRightToLeft()){
                if(mNumber != 1){
                    result = false;
                }
            }else{
                if (mNumber != mIssue.getPages().size() && (mNumber + 1) != mIssue.getPages().size()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Single-page counterpart of isLastPages: page 1 in right-to-left issues, the highest number
     * otherwise.
     */
    public boolean isLastPage() {
        boolean result = true;
        if(mIssue.isRightToLeft()){
            if (mNumber != 1) {
                result = false;
            }
        }else{
            if (mNumber != mIssue.getPages().size()) {
                result = false;
            }
        }
        return result;
    }

    public boolean isLeftPage() {
       return !isRightPage();
    }

    /**
     * Left-to-right: page 1 and odd pages are on the right, e.g. 3 right and 4 left.
     * Right-to-left: page 1 and odd pages give false and even pages give true, since isOddNumber
     * is always true here, e.g. 4 right and 5 left.
     */
    public boolean isRightPage() {
        boolean result = false;
        boolean isOddNumber = true;

        if (!mIssue.isRightToLeft()) {
            // Odd numbers are on the right side
            result = mNumber == 1 || mNumber % 2 != 0;
        } else {
            // Even numbers are on the right side
            result = mNumber == 1 || mNumber % 2 != 0 ? false : isOddNumber;
        }

        return result;
    }

    /**
     * Records this page's number as the current one on the issue's library item, so mIssue and its
     * library item must be set.
     */
    public void setAsCurrent() {
        mIssue.getMyLibraryItem().setCurrentPageNumber(mNumber);
    }

    /**
     * Replaces the list; a caller still holding the previous list keeps it as it was.
     */
    public void setArticles(List<Article> listFiltered) {
        mArticles = listFiltered;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Loader
    // -----------------------------------------------------------------------------------------------------------------

    public static class Loader {
        /**
         * Page being parsed between the start and end callbacks of one page element; it is
         * replaced at each new start.
         */
        private Page page;
        /**
         * Gathers every finished page until reset(); it stays null until the first page ends, so
         * getPages() can return null.
         */
        private List<Page> mPages = null;

        public Loader(final Issue issue, Element page) {

            // Child loaders are wired up before parsing starts, so their listeners fire between
            // this page's start and end events.
            final Link.Loader links = new Link.Loader(page.getChild("link"));
            final Article.Loader articles = new Article.Loader(issue, page.getChild("article"));

            page.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    Loader.this.page = new Page();
                    Loader.this.page.mIssue = issue;
                    // The number attribute is required; a missing or non-integer value throws
                    // NumberFormatException and aborts the parse.
                    Loader.this.page.mNumber = Integer.parseInt(attributes.getValue("number"));
                    Loader.this.page.mName = attributes.getValue("name");
                    Loader.this.page.mSection = attributes.getValue("section");
                    // A missing or malformed rect gives a null mRect rather than an exception,
                    // because LayoutRect.create swallows parse errors.
                    Loader.this.page.mRect = LayoutRect.create(attributes.getValue("rect"));

                    // zoom_scales must be present and hold comma-separated integers such as
                    // "100,200"; a missing attribute makes split throw, and a bad token makes
                    // parseInt throw.
                    String[] zoomScales = attributes.getValue("zoom_scales").split(",");
                    Loader.this.page.mZoomScales = new int[zoomScales.length];
                    for (int i = 0; i < zoomScales.length; i++) {
                        Loader.this.page.mZoomScales[i] = Integer.parseInt(zoomScales[i]);
                    }
                    // Gives the article loader its parent page before any nested article element
                    // is parsed.
                    articles.setPage(Loader.this.page);
                }
            });

            page.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {

                    // Each child loader is read first and reset second, so this page keeps the
                    // lists gathered inside its element before the loader is prepared for the next
                    // page element.
                    Loader.this.page.mLinks = links.getLinks();
                    links.reset();

                    Loader.this.page.mArticles = articles.getArticles();
                    articles.reset();

                    if (mPages == null) {
                        mPages = new ArrayList<>();
                    }

                    mPages.add(Loader.this.page);
                }
            });
        }

        /**
         * Builds a single page from JSON. Only number, section and articles are set, so name, rect
         * and zoom scales stay null; optInt gives 0 and optString an empty string when a key is
         * missing.
         */
        public Loader(JSONObject pageObject, final Issue issue) {
            page = new Page();
            page.mIssue = issue;
            page.mNumber = pageObject.optInt("PageNumber");
            page.mSection = pageObject.optString("SectionName");

            Article.Loader articles = new Article.Loader(pageObject, issue, page);
            articles.setPage(page);
            page.mArticles = articles.getArticles();

            if (mPages == null) {
                mPages = new ArrayList<>();
            }

            mPages.add(page);
        }

        /**
         * Drops the list rather than clearing it, so a list returned earlier by getPages() keeps
         * its contents.
         */
        public void reset() {
            mPages = null;
        }

        public List<Page> getPages() {
            return mPages;
        }
    }

    public static class LoaderFromLicenseXml {
        private List<Page> mPages = null;

        /**
         * Collects Page elements in the given namespace uri and inserts the whole batch with
         * PageDbAdapter.insert when the enclosing element closes; nothing is inserted if no Page
         * was seen.
         */
        public LoaderFromLicenseXml(final Issue issue, String uri, Element pages) {
            pages.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    if (mPages != null) {
                        PageDbAdapter.insert(mPages);
                    }
                }
            });
            pages.getChild(uri, "Page").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    if (mPages == null) {
                        mPages = new ArrayList<>();
                    }

                    // Pages from this loader carry no links or articles.
                    Page page = new Page();
                    page.mIssue = issue;
                    page.mNumber = Integer.parseInt(attributes.getValue("PageNumber"));
                    page.mName = attributes.getValue("PageName");
                    page.mSection = attributes.getValue("Section");
                    // Only width and height are given, so the rect is anchored at 0,0. A missing W
                    // or H puts "null" in the string, and mRect becomes null.
                    page.mRect = LayoutRect.create("0 0 " + attributes.getValue("W") + " " + attributes.getValue("H"));

                    // ZoomScales is required and comma-separated, the same format that
                    // getZoomScalesString produces.
                    String[] zoomScales = attributes.getValue("ZoomScales").split(",");
                    page.mZoomScales = new int[zoomScales.length];
                    for (int i = 0; i < zoomScales.length; i++) {
                        page.mZoomScales[i] = Integer.parseInt(zoomScales[i]);
                    }

                    mPages.add(page);
                }

            });
        }

        /**
         * The count is 0 until the first Page element has been parsed.
         */
        public int getCount() {
            return mPages == null ? 0 : mPages.size();
        }

        public List<Page> getPages() {
            return mPages;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Database
    // -----------------------------------------------------------------------------------------------------------------

    public static List<Page> loadFromDb(Issue issue) {
        // Returns null when issue is null or no cursor comes back, and an empty list when the
        // cursor has no rows. Pages come back in cursor order, with origin 0,0 and the stored
        // width and height.
        List<Page> pages = null;
        if (issue != null) {
            Cursor cursor = PageDbAdapter.getPages(issue.getMyLibraryItem());
            if (cursor != null) {
                pages = new ArrayList<>();
                try {
                    int pageNumberIndex = cursor.getColumnIndex("page_number");
                    int pageNameIndex = cursor.getColumnIndex("page_name");
                    int pageSectionIndex = cursor.getColumnIndex("section_name");
                    int widthIndex = cursor.getColumnIndex("width");
                    int heightIndex = cursor.getColumnIndex("height");
                    int zoomScalesIndex = cursor.getColumnIndex("zoom_scales");

                    // Rows supply only number, name, section, size and zoom scales; articles and
                    // links stay null.
                    while (cursor.moveToNext()) {
                        Page page = new Page();
                        page.mIssue = issue;
                        page.mNumber = cursor.getInt(pageNumberIndex);
                        page.mName = cursor.getString(pageNameIndex);
                        page.mSection = cursor.getString(pageSectionIndex);
                        page.mRect = LayoutRect.create("0" + " 0 " + cursor.getInt(widthIndex) + " " + cursor.getInt(heightIndex));

                        // zoom_scales must be a non-null list of comma-separated integers; a bad
                        // value throws, and the finally block still closes the cursor.
                        String zoomScales[] = cursor.getString(zoomScalesIndex).split(",");
                        page.mZoomScales = new int[zoomScales.length];
                        for (int i = 0; i < zoomScales.length; i++) {
                            page.mZoomScales[i] = Integer.parseInt(zoomScales[i]);
                        }

                        pages.add(page);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return pages;
    }

    /**
     * Uses the same page query as loadFromDb but reads only the first row, e.g. width 1200 and
     * height 1600 give rect 0 0 1200 1600. It returns null when item is null, when there is no
     * cursor, or when there are no rows.
     */
    public static LayoutRect getFirstPageRect(MyLibraryItem item) {
        LayoutRect rect = null;
        if (item != null) {
            Cursor cursor = PageDbAdapter.getPages(item);
            if (cursor != null) {
                try {
                    int widthIndex = cursor.getColumnIndex("width");
                    int heightIndex = cursor.getColumnIndex("height");
                    if (cursor.moveToNext()) {
                        rect = LayoutRect.create("0" + " 0 " + cursor.getInt(widthIndex) + " " + cursor.getInt(heightIndex));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rect;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public void setRect(LayoutRect rect) {
        mRect = rect;
    }

    public void setZoomScales(int[] zoomScales) {
        mZoomScales = zoomScales;
    }

    public List<Expunge> getExpunges() {
        return mExpunges;
    }

    /**
     * @param x    in coordinates of full page
     * @param y    in coordinates of full page
     * @return null if no article contains the point
     */
    public Article getArticle(float x, float y) {
        // Articles are checked in list order and the first one with a rect containing the point
        // wins, so overlapping articles resolve to the earlier one. Coordinates are truncated to
        // int, and rect edges count as inside.
        if (getArticles() != null) {
            for (Article article : getArticles()) {
                List<LayoutRect> rects = article.getRects();
                if (rects != null && !rects.isEmpty()) {
                    for (LayoutRect rect : rects) {
                        if (rect.contains((int) x, (int) y)) {
                            return article;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Moving to article
     * @param requestLocation requested location; the article is looked up at this location
     * @return new location
     */
    public PointF moveToArticle(PointF requestLocation){
        return moveToArticle(null, requestLocation);
    }

    /**
     * Moving to article
     * @param article if not null - calculate location to this article
     * @param requestLocation requested location; if article is null, the article is looked up at this location
     * @return new location
     */
    public PointF moveToArticle(Article article, PointF requestLocation){
        // An explicit article takes precedence; the point is used for lookup only when article is
        // null.
        if(requestLocation != null){
            if(article == null) {
                article = getArticle(requestLocation.x, requestLocation.y);
            }
        }
        // An article without title rects is not repositioned, and the request comes back as given,
        // possibly null.
        if (article != null && article.getTitle() != null && article.getTitle().getRects() != null && !article.getTitle().getRects().isEmpty()) {
            // getRect() builds a new Rect, so widening areaRect below leaves the title's
            // LayoutRect untouched.
            Rect areaRect = article.getTitle().getRects().get(0).getRect();
            List<LayoutRect> lookupRects = new ArrayList<>(article.getTitle().getRects());
            if(article.getRects() != null) {
                lookupRects.addAll(article.getRects());
            }
            Rect articleRect = article.getRectArea(article.getRects());
            Rect titleRect = article.getRectArea(article.getTitle().getRects());

            // When the title's bottom is at or below the body's top, the body area alone is used,
            // and the lookup list is emptied so the loop below adds nothing.
            if(articleRect != null && titleRect != null){
                if(titleRect.bottom >= articleRect.top){
                    areaRect = articleRect;
                    lookupRects.clear();
                }
            }
            // For a title above the body, areaRect starts as the first title rect and is widened
            // over all title and body rects: upward, and toward the reading start side, which is
            // the left edge for left-to-right and the right edge for right-to-left.
            for (LayoutRect rect : lookupRects) {
                Rect currentElementRect = rect.getRect();

                areaRect.top = Math.min(areaRect.top, currentElementRect.top);
                if (getIssue().isRightToLeft()) {
                    areaRect.right = Math.max(areaRect.right, currentElementRect.right);
                } else {
                    areaRect.left = Math.min(areaRect.left, currentElementRect.left);
                }
            }
            // requestLocation must be non-null here; its values are copied, and then both
            // coordinates are overwritten.
            PointF screenRect = new PointF(requestLocation.x, requestLocation.y);
            if (getIssue().isRightToLeft()){
                // Right-to-left keeps a 10-unit margin right of the area when at least 70 units
                // remain to the page edge, e.g. page width 1000 and right 900 give x 910;
                // otherwise x snaps to the page width.
                if(getRect().width - areaRect.right >= 70){
                    screenRect.x = areaRect.right + 10;
                } else {
                    screenRect.x = getRect().width;
                }
            }else{
                // Left-to-right keeps a 10-unit margin left of the area when its left edge is at
                // least 35, e.g. left 120 gives 110; otherwise x snaps to 0.
                if (areaRect.left >= 35) {
                    screenRect.x = areaRect.left - 10;
                }else {
                    screenRect.x = 0;
                }
            }

            // The same rule applies to the top edge with a threshold of 30: top 200 gives y 190,
            // and top 20 gives 0.
            if (areaRect.top >= 30) {
                screenRect.y = areaRect.top - 10;
            } else {
                screenRect.y = 0;
            }

            return screenRect;
        }
        return requestLocation;
    }

    /**
     * getting nearest page layout from requested location
     * @param currentProportionShiftX in page proportion
     * @param currentProportionShiftY in page proportion
     */
    public LayoutRect getNearLayout(View v, float currentScale, float currentProportionShiftX, float currentProportionShiftY) {
        // Flattens every article's rects into one list; articles with null or empty rect lists add
        // nothing.
        List<LayoutRect> rects = new ArrayList<>();
        if (getArticles() != null) {
            for (Article article : getArticles()) {
                List<LayoutRect> articleRects = article.getRects();
                if (articleRects != null && !articleRects.isEmpty()) {
                    rects.addAll(articleRects);
                }
            }
        }
        return getNearLayout(v, rects, currentScale, currentProportionShiftX, currentProportionShiftY);
    }

    /**
     * The visible window in page units runs from each shift to shift + view size / scale, e.g.
     * scale 2, view width 1000 and shiftX 100 give x from 100 to 600. Rects wholly outside it are
     * skipped, and a rect whose left edge is exactly at the window's right edge counts as outside.
     */
    public LayoutRect getNearLayout(View v, List<LayoutRect> layoutRects, float scale, float currentProportionShiftX, float currentProportionShiftY) {
        LayoutRect nearestLayoutRect = null;
        for (LayoutRect rect : layoutRects) {
            if (rect.y + rect.height < currentProportionShiftY || rect.y > currentProportionShiftY + v.getHeight() / scale || rect.x + rect.width < currentProportionShiftX || rect.x >= currentProportionShiftX + v.getWidth() / scale) {
                continue;
            }
            if (nearestLayoutRect == null) {
                nearestLayoutRect = rect;
            } else {
                // Among visible rects, left-to-right keeps the one whose left edge is nearest the
                // window's left edge, e.g. shiftX 100 with rects at x 90 and 300 picks 90.
                // Right-to-left keeps the one whose right edge is nearest the window's right edge.
                // Ties keep the earlier rect, and no visible rect gives null.
                float currShift;
                float startShift;
                if (getIssue().isRightToLeft()) {
                    float width = v.getWidth() / scale;
                    currShift = Math.abs(rect.x + rect.width - currentProportionShiftX - width);
                    startShift = Math.abs(nearestLayoutRect.x + nearestLayoutRect.width - currentProportionShiftX - width);
                } else {
                    currShift = Math.abs(rect.x - currentProportionShiftX);
                    startShift = Math.abs(nearestLayoutRect.x - currentProportionShiftX);
                }
                if (currShift < startShift) {
                    nearestLayoutRect = rect;
                }
            }
        }
        return nearestLayoutRect;
    }

    public boolean isSameSection(Page page) {
        // The other page's section must be non-null when this page has a non-empty section; a page
        // with a null or empty section matches only on page number.
        boolean sameSection = getSection() != null && getSection().length() != 0 && page.getSection().equals(getSection());

        if(sameSection) {
            return sameSection;
        }
        return getNumber() == page.getNumber();
    }

    /**
     * The file name joins the issue id and page number, e.g. id abc and page 7 give
     * abc_p7.words.xml inside the shared index directory.
     */
    public File getIndexFile() {
        return new File(getIndexUnpackDirectory(),
                String.format(Locale.US, "%s_p%s.words.xml", getIssue().getId(), getNumber()));
    }

    public static File getIndexUnpackDirectory() {
        return DataStorageHelper.getCacheDir("temp/index_word_highlight");
    }

    /**
     * Removes the whole index directory, so the cached index files of every issue and page go at
     * once.
     */
    public static void clearIndex() {
        FileUtil.deleteDirectory(getIndexUnpackDirectory());
    }
}
