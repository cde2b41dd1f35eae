/*
 * Builds the in-memory model of one issue, with its ordered pages, sections and articles, and
 * answers lookups on it. load takes pages from the layout.xml inside the item's zip layout file
 * when that file is present and consistent, then drops articles with too little text. If no pages
 * came from the file, it loads them from the database, then renames sections and attaches stored
 * expunges to their pages. create builds the model from a JSON object instead. Readers get pages
 * in stored order or reversed for right-to-left issues, section runs, and articles found by UUID
 * through a map filled only by addArticle, or by id through a scan of every page.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Issue {
    
    private static final String LAYOUT_XML_FILE_NAME = "layout.xml";

    /**
     * Keyed by the string form of each article UID, so getArticle looks up by a UUID's string
     * form.
     */
    private final HashMap<String, Article> mArticlesUUIDMap = new HashMap<String, Article>();
    
    private MyLibraryItem mMyLibraryItem;
    private List<Page> mPages;
    private List<Article> mArticles;

    private String mId;
    private String mTitle;
    private String mLanguageCode;
    private Date mDate;
    private int mVersion;
    private boolean mIsRightToLeft;

    /**
     * Used only by create, which fills the fields from JSON.
     */
    private Issue() { }
    
    /**
     * Seeds the metadata from the library item; loadFromFile may later overwrite it from the
     * layout XML.
     */
    private Issue(MyLibraryItem myLibraryItem) {
        mMyLibraryItem = myLibraryItem;
        mId = myLibraryItem.getIssueId();
        mTitle = myLibraryItem.getTitle();
        mLanguageCode = myLibraryItem.getLanguage();
        mDate = myLibraryItem.getIssueDate();
        mVersion = 0;
    }
    
    /**
     * Returns null when the JSON has no "Issue" object. Id and title come from that object, but
     * language and date are read from the outer object, and a missing date gives the epoch. A
     * catalog item with the same id is reused, otherwise a new item is built from the JSON, and
     * the page list is never left null.
     */
    public static Issue create(JSONObject json) {
        Issue issue = new Issue();
        JSONObject jIssue = json.optJSONObject("Issue");
        if (jIssue == null) {
            return null;
        }
        
        issue.mId = jIssue.optString("Id");
        issue.mTitle = jIssue.optString("Title");
        issue.mLanguageCode = json.optString("Language");
        issue.mMyLibraryItem = GApp.sInstance.getMyLibraryCatalog().findItem(issue.mId);
        if (issue.mMyLibraryItem == null) {
            issue.mMyLibraryItem = new MyLibraryItem(json);
        }
        
        issue.mDate = new Date(json.optLong("Date", 0));
        
        Page.Loader loader = new Page.Loader(json, issue);
        if (loader.getPages() != null) {
            issue.mPages = loader.getPages();
        } else {
            issue.mPages = new ArrayList<Page>();
        }
        
        return issue;
    }
    
    public String getId() {
        return mId;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public String getLanguageCode() {
        return mLanguageCode;
    }
    
    public Date getDate() {
        return mDate;
    }
    
    public int getVersion() {
        return mVersion;
    }
    
    public List<Page> getPages() {
        return getPages(false);
    }

    /**
     * A reversed copy is returned only when the flag is set and the issue is right-to-left.
     * Otherwise the stored list itself is returned, which callers share and which may be null.
     */
    public List<Page> getPages(boolean useRightToLeftFlag) {
        final List<Page> pages;

        if (mPages != null && !mPages.isEmpty()
                && useRightToLeftFlag && isRightToLeft()) {
            pages = new ArrayList<Page>();
            for (int i = mPages.size()-1; i >= 0; --i) {
                pages.add(mPages.get(i));
            }
        } else {
            pages = mPages;
        }

        return pages;
    }

    public boolean isRightToLeft() {
        return mIsRightToLeft;
    }

    public void setRightToLeft(boolean isRtl) {
        mIsRightToLeft = isRtl;
    }

    /**
     * Page numbers are 1-based: 1 maps to index 0, and 0, negatives or numbers past the page count
     * give null.
     */
    public Page getPage(int pageNumber) {
        if (pageNumber > mPages.size() || pageNumber <= 0) {
            return null;
        }
        return mPages.get(pageNumber - 1);
    }
    
    public File getLayoutFile() {
        return mMyLibraryItem.getLayoutFile();
    }
   
    public MyLibraryItem getMyLibraryItem() {
        return mMyLibraryItem;
    }
    
    public void addArticle(Article article) {
        mArticlesUUIDMap.put(article.getArticleUID() + "", article);
    }
    
    public Article getArticle(UUID articleId) {
        return (articleId == null) ? null : mArticlesUUIDMap.get(articleId + "");
    }
   
    /**
     * Returns the first article, in stored page order, whose long id, region id or UID matches;
     * empty input gives null.
     */
    public Article getArticleById(String articleId) {
        if (!TextUtils.isEmpty(articleId)) {
            for (Page page : getPages()) {
                if (page.getArticles() != null) {
                    for (Article a : page.getArticles()) {
                        if (a.getLongArticleId().equals(articleId) ||
                            a.getRegionId().equals(articleId) ||
                            articleId.equals(a.getArticleUID())) {
                            return a;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Uses the same three-way match as getArticleById but collects every match, returning an empty
     * list rather than null when nothing matches.
     */
    public List<Article> getAllArticlesById(String articleId) {
        List<Article> articles = new LinkedList<Article>();
        
        if (!TextUtils.isEmpty(articleId)) {
            for (Page page : getPages()) {
                if (page.getArticles() != null) {
                    for (Article a : page.getArticles()) {
                        if (articleId.equals(a.getLongArticleId()) || 
                            articleId.equals(a.getRegionId()) ||
                            articleId.equals(a.getArticleUID())) {
                            articles.add(a);
                        }
                    }
                }
            }
        }
        
        return articles;
    }
    
    public static Issue load(MyLibraryItem myLibraryItem) {
        final Issue issue = new Issue(myLibraryItem);
        issue.setRightToLeft(myLibraryItem.isRightToLeft());

        // mPages is still null after this step if the zip has no layout.xml or parsing fails
        // before the root element closes.
        if (myLibraryItem.hasLayout() && myLibraryItem.checkLayoutFileConsistency()) {
           issue.loadFromFile();
           issue.removeItemsWithEmptyTextLines();
        }
        
        if (issue.mPages == null)
        {
            // If the database also yields null, the whole load returns null.
            issue.mPages = myLibraryItem.loadPagesFromDb(issue);
            if (issue.mPages == null) {
                return null;
            }
        }

        // Use page names as section names when all pages fall into a single section
        issue.fixSectionNames();

        // Each stored expunge is appended to its page's list, which is created on first use.
        List<Expunge> expunges = Expunge.loadFromDb(issue);
        if (expunges != null && !expunges.isEmpty()) {
            for (Expunge expunge : expunges) {
                int pageNumber = expunge.getPageNumber();
                // Expunge page numbers are 1-based; a number beyond the page count throws.
                Page page = issue.mPages.get(pageNumber - 1);
                if (page.mExpunges == null) {
                    page.mExpunges = new ArrayList<Expunge>();
                }
                page.mExpunges.add(expunge);
            }
        }
        
        if (issue.mPages == null)
        {
            return null;
        }
        
        return issue;
    }

    private void fixSectionNames() {
        List<Page> sections = getSections();
        if (sections.size() == 1 && getPages().size() > 1)
        {
            for (Page page : mPages)
            {
                page.setSection(page.getName());
            }
        }
    }

    /**
     * Wraps the item in a new issue only so the pages loader has an issue to attach pages to.
     */
    public static Page.LoaderFromLicenseXml getPagesLoaderFromLicenseXml(MyLibraryItem myLibraryItem, String uri, Element pagesNode) {
    	Issue issue = new Issue(myLibraryItem);
        return new Page.LoaderFromLicenseXml(issue, uri, pagesNode);
    }
    
    private void loadFromFile() {
        ZipFile zipFile = null;
        InputStream is = null;
        // Dates in the layout XML are day/month/year; one that fails to parse leaves the date
        // taken from the library item.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        final RootElement root = new RootElement("issue");
        final Page.Loader loader = new Page.Loader(this, root.getChild("page"));
        
        root.setStartElementListener(new StartElementListener() {
			
			@Override
			public void start(Attributes attributes) {
			    // Backfills the library item's id and title only when it has none.
			    mId = attributes.getValue("ID");
			    if (mMyLibraryItem.getIssueId() == null) {
			        mMyLibraryItem.setIssueId(mId);
			    }
			    mTitle = attributes.getValue("title");
			    if (mMyLibraryItem.getTitle() == null) {
			        mMyLibraryItem.setTitle(mTitle);
			    }
			    mLanguageCode = attributes.getValue("language");
			    try
			    {
			        mDate = format.parse(attributes.getValue("date"));
			    }
			    catch (ParseException e) { };
			    // A missing or non-numeric version throws, which aborts the parse and is caught
			    // below. mPages then stays unset, and load falls back to the database.
			    mVersion = Integer.parseInt(attributes.getValue("version"));
			}
		});
        
        root.setEndElementListener(new EndElementListener() {
			
			@Override
			public void end() {
				// Pages are taken only when the root element closes, then the loader is reset.
				mPages = loader.getPages();
                loader.reset();
			}
		});
        
        
        try {
            zipFile = new ZipFile(mMyLibraryItem.getLayoutFile());
            ZipEntry zentry = zipFile.getEntry(LAYOUT_XML_FILE_NAME);
            if (zentry != null) {
                is = zipFile.getInputStream(zentry);
                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) {}
            }
            if (zipFile != null) {
                try { zipFile.close(); } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Returns the first page of each run of pages sharing a section name, and each page with an
     * empty section is an entry of its own. The last named section is remembered across blank
     * pages, so sections "A", "", "A" give two entries: the first page and the blank one. For
     * right-to-left issues each entry is put at the front, which reverses the list.
     */
    public List<Page> getSections() {
        List<Page> sectionsList = new LinkedList<Page>();
        String prevSection = "";
        for (Page page : getPages(false)) {
            if (page.getSection() == null || page.getSection().length() == 0) {
                if (isRightToLeft()) {
                    sectionsList.add(0, page);
                } else {
                    sectionsList.add(page);
                }
                continue;
            }
            if (!prevSection.equals(page.getSection())) {
                prevSection = page.getSection();
                if (isRightToLeft()) {
                    sectionsList.add(0, page);
                } else {
                    sectionsList.add(page);
                }
            }
        }
        return sectionsList;
    }
    
    /**
     * Like getSections but returns ranges, in the order getPages gives for the flag. A blank page
     * does not end a run: for sections "A", "", "A", the "A" range is extended to end at page 3,
     * and page 2 becomes a one-page section of its own.
     */
    public List<Page.Section> getSections2(boolean useRightToLeftFlag) {
        List<Page.Section> sectionsList = new LinkedList<Page.Section>();
        Page.Section prevSection = null;
        for (Page page : getPages(useRightToLeftFlag)) {
            if (TextUtils.isEmpty(page.getSection())) {
                sectionsList.add(new Page.Section(page));
            } else {
                if (prevSection != null && prevSection.StartPage.getSection().equals(page.getSection())) {
                    prevSection.EndPage = page;
                } else {
                    prevSection = new Page.Section(page);
                    sectionsList.add(prevSection);
                }
            }
        }
        return sectionsList;
    }
    
    public boolean containsArticles() {
        return !mArticlesUUIDMap.isEmpty();
    }
    
    public int getArticleCount() {
        return mArticlesUUIDMap.size();
    }
    
    /**
     * Built on the first call and returned as the same list afterwards. For right-to-left issues
     * each article is inserted at the front, so the whole flat order is reversed. The UUID map's
     * size is used only as the initial capacity.
     */
    public List<Article> getFlatArticles() {
        if (mArticles == null) {
            mArticles = new ArrayList<Article>(getArticleCount());
            if (getPages() != null) {
                for (Page p : getPages()) {
                    if (p.getArticles() != null) {
                        for (Article a : p.getArticles()) {
                            if (mIsRightToLeft) {
                                mArticles.add(0, a);
                            } else {
                                mArticles.add(a);
                            }
                        }
                    }
                }
            }
        }
        return mArticles;
    }
    
    /**
     * Keeps an article once the summed length of its non-empty text lines exceeds the configured
     * minimum width, reading from one zip opened for all pages. Example: with a minimum of 20 and
     * lines of 8, 8 and 8, the total passes 20 at the third line and the article is kept; with
     * lines of 8 and 8 it is dropped. An article whose lines cannot be read is dropped too.
     */
    public void removeItemsWithEmptyTextLines() {
        ZipFile zipFile = null;
        
        try {
        	if (getPages() != null) {
	            zipFile = new ZipFile(getLayoutFile());
	            for (Page page : getPages()) {                
	                List<Article> listSource = page.getArticles();
	                List<Article> listFiltered = new ArrayList<Article>();
	                if (listSource == null || listSource.isEmpty()) {
	                    continue;
	                }
	                for (Article article : listSource) {
	                    try {
	                    	int len = 0;
	                        for (String line : article.getTextLines(zipFile, true, false)) {
	                        	if (!TextUtils.isEmpty(line)) {
	                        		len += line.length();
	                        	}
	                        	
	                        	if (len > GApp.sInstance.getAppConfiguration().getMinArticleWidth()) {
	                        		listFiltered.add(article);
	    	                        break;
	    	                    }
	                        }
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	                // The page's list is replaced only when something was removed.
	                if (listFiltered.size() != listSource.size()) {
	                    page.setArticles(listFiltered);
	                }
	            }
        	}
        } catch (Throwable t) {
            // A failure outside the per-article IOException handling ends filtering for the
            // remaining pages, while pages already filtered keep their new lists.
            t.printStackTrace();
        } finally {
            if (zipFile != null) {
                try { zipFile.close(); } catch (IOException e) {}
            }
        }
    }
    
    public String getCid() {
    	return mId.substring(0, 4);
    }
    
    /**
     * True when at least one page has a non-empty article list.
     */
    public boolean containsSmartInfo() {
    	boolean smartInfoIsEmpty = true;
    	for (Page pg : mPages) {
    		smartInfoIsEmpty &= pg.getArticles() == null || pg.getArticles().isEmpty();
    	}
    	return !smartInfoIsEmpty;
    }

    /**
     * One entry per page, in stored page order.
     */
    public List<File> getIndexFileList() {
        List<File> listFiles = new ArrayList<File>();
        for (Page page : getPages()) {
            listFiles.add(page.getIndexFile());
        }
        return listFiles;
    }
}
