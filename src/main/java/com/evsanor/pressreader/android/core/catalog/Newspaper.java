/*
 * Holds one catalogue title (a newspaper or magazine) for a service, built from a library item,
 * from SAX attributes or from an XmlNode, and then changed through setters. A title can also carry
 * two lists of other Newspaper objects. Group items feed the group-wide rate and latest-date
 * lookups. Merged items feed the lookups for the newest issue, the service list and the
 * issue/service match. The list helpers read mMergedItems directly and treat null as empty, while
 * getMergedItems creates the list on first use. showFullDate and the nested NewspaperType enum are
 * static helpers used by callers.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.graphics.Color;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class Newspaper extends AbstractEntity implements Cloneable {
    /**
     * Matches when each of the first seven characters is either the day letter for Sunday to
     * Saturday in that order (either case) or '-', with anything after it. For example "SMTWTFS"
     * and "-M-W-F-" match, while "Daily" does not. DOTALL lets the trailing part span line breaks.
     */
    private static final Pattern sSchedulePattern = Pattern.compile("[Ss-][Mm-][Tt-][Ww-][Tt-][Ff-][Ss-].*", Pattern.DOTALL);
    public List<Category> categories;
    public Date latestIssueDate;
    public Date latestIssueActivationDate;
    public List<Country> countries;
    public List<Category> regions;
    /**
     * Never null, because it is created here and has no setter. Callers add to the returned list,
     * and an empty list makes the group lookups fall back to this title's own values.
     */
    private List<Newspaper> mGroupItems = new ArrayList<>();
    public int mLayoutVersion;
    public String mExpungeVersion = "";
    public int mIssueVersion;

    /**
     * Only the value 1 counts as disabled in isRadioDisabled; any other value means enabled.
     */
    public int mRadioDisabled;
    public boolean mFilterCompliant = true;
    private String mCid;
    private String mTitle;
    /**
     * Lazy cache filled by getTitleSimplified.
     */
    private String mTitleSimplied;
    private String mSupplementName;
    private String mParentName;
    private boolean mReadingAllowed;
    private boolean mPrintingAllowed;
    private boolean mExportAllowed;
    private boolean mSubscribed;
    private boolean mEnableSmart;
    private int mBackgroundColor;
    private String mMedia;
    private boolean mIsRightToLeft;
    private int mRate;
    private long mOrder;
    private String mSchedule;
    private String mParentCid;
    private String mRegionalParentCid;
    private String mRegionalParentName;
    private boolean mIsFavorite;
    private boolean mIsFree;
    private String mCountryISOCode;
    private Language mLanguage;
    private NewspaperType mType = NewspaperType.Newspaper;
    private boolean mIsLanguageSupported;
    private String mLanguageIso;
    private int mSupplementsCount;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Stays null until getMergedItems or setMergedItems is called. Code that reads it directly
     * treats null as having no merged items.
     */
    private List<Newspaper> mMergedItems;
    private Country mCountry;
    private boolean mIsFeatured;
    private Integer mFeaturedOrder;
    private boolean mIsGroup;

    /**
     * Fills only the service id, cid, title and latest issue date; every other field keeps its
     * default. mFilterCompliant is the inverse of the item's advice flag.
     */
    public static Newspaper create(MyLibraryItem myLibraryItem) {
        Newspaper newspaper = new Newspaper();
        newspaper.mServiceId = ServiceManager.getByName(myLibraryItem.getServiceName()).getId();
        newspaper.mCid = myLibraryItem.getCid();
        newspaper.mTitle = myLibraryItem.getTitle();
        newspaper.latestIssueDate = myLibraryItem.getIssueDate();
        newspaper.mFilterCompliant = !myLibraryItem.isAdvice();
        return newspaper;
    }

    /**
     * Maps each attribute to a field by name. The colour attribute is read with 16 as the second
     * argument and Color.WHITE as the default, while rate and preview sizes use 10 and 0.
     * languageISOCode feeds both the Language object and mLanguageIso.
     */
    public static Newspaper create(long serviceId, Attributes attributes) {
        Newspaper newspaper = new Newspaper();
        newspaper.mServiceId = serviceId;
        newspaper.mCid = attributes.getValue("cid");
        newspaper.mTitle = attributes.getValue("title");
        newspaper.mParentName = attributes.getValue("parent-name");
        newspaper.mReadingAllowed = getBoolAttrValue(attributes.getValue("reading-allowed"));
        newspaper.mPrintingAllowed = getBoolAttrValue(attributes.getValue("printing-allowed"));
        newspaper.mExportAllowed = getBoolAttrValue(attributes.getValue("export-allowed"));
        newspaper.mEnableSmart = getBoolAttrValue(attributes.getValue("enable-smart"));
        newspaper.mBackgroundColor = getIntAttrValue(attributes.getValue("image-background-color"), 16, Color.WHITE);
        newspaper.mMedia = attributes.getValue("media");
        newspaper.mIsRightToLeft = getBoolAttrValue(attributes.getValue("is-right-to-left"));
        newspaper.mRate = getIntAttrValue(attributes.getValue("rate"), 10, 0);
        newspaper.mSupplementName = attributes.getValue("supplement-name");
        newspaper.mSchedule = attributes.getValue("schedule");
        newspaper.mSubscribed = getBoolAttrValue(attributes.getValue("subscribed"));
        newspaper.mCountryISOCode = attributes.getValue("countryISOCode");
        newspaper.mLanguage = new Language(attributes.getValue("language"), attributes.getValue("languageISOCode"));
        newspaper.mLanguageIso = attributes.getValue("languageISOCode");
        newspaper.mIsFavorite = getBoolAttrValue(attributes.getValue("is-favorite"));
        newspaper.mIsFree = getBoolAttrValue(attributes.getValue("is-free"));
        newspaper.mParentCid = attributes.getValue("parent-cid");
        newspaper.mIsLanguageSupported = getBoolAttrValue(attributes.getValue("is-language-supported"));
        // A missing type falls back to the Newspaper name. parse also maps any value other than
        // "magazine" (case-insensitive) to Newspaper.
        newspaper.mType = NewspaperType.parse(optGetValue(attributes, "type", NewspaperType.Newspaper.name()));
        newspaper.mPreviewWidth = getIntAttrValue(attributes.getValue("preview-width"), 10, 0);
        newspaper.mPreviewHeight = getIntAttrValue(attributes.getValue("preview-height"), 10, 0);
        newspaper.mRegionalParentCid = attributes.getValue("regional-parent-cid");
        newspaper.mRegionalParentName = attributes.getValue("regional-parent-name");

        return newspaper;
    }

    /**
     * Same field mapping as the Attributes overload, read from an XmlNode; a change to one
     * overload normally needs the same change in the other.
     */
    public static Newspaper create(long serviceId, XmlNode attributes) {
        Newspaper newspaper = new Newspaper();
        newspaper.mServiceId = serviceId;
        newspaper.mCid = attributes.getAttribute("cid");
        newspaper.mTitle = attributes.getAttribute("title");
        newspaper.mParentName = attributes.getAttribute("parent-name");
        newspaper.mReadingAllowed = getBoolAttrValue(attributes.getAttribute("reading-allowed"));
        newspaper.mPrintingAllowed = getBoolAttrValue(attributes.getAttribute("printing-allowed"));
        newspaper.mExportAllowed = getBoolAttrValue(attributes.getAttribute("export-allowed"));
        newspaper.mEnableSmart = getBoolAttrValue(attributes.getAttribute("enable-smart"));
        newspaper.mBackgroundColor = getIntAttrValue(attributes.getAttribute("image-background-color"), 16, Color.WHITE);
        newspaper.mMedia = attributes.getAttribute("media");
        newspaper.mIsRightToLeft = getBoolAttrValue(attributes.getAttribute("is-right-to-left"));
        newspaper.mRate = getIntAttrValue(attributes.getAttribute("rate"), 10, 0);
        newspaper.mSupplementName = attributes.getAttribute("supplement-name");
        newspaper.mSchedule = attributes.getAttribute("schedule");
        newspaper.mSubscribed = getBoolAttrValue(attributes.getAttribute("subscribed"));
        newspaper.mCountryISOCode = attributes.getAttribute("countryISOCode");
        newspaper.mLanguage = new Language(attributes.getAttribute("language"), attributes.getAttribute("languageISOCode"));
        newspaper.mLanguageIso = attributes.getAttribute("languageISOCode");
        newspaper.mIsFavorite = getBoolAttrValue(attributes.getAttribute("is-favorite"));
        newspaper.mIsFree = getBoolAttrValue(attributes.getAttribute("is-free"));
        newspaper.mParentCid = attributes.getAttribute("parent-cid");
        newspaper.mIsLanguageSupported = getBoolAttrValue(attributes.getAttribute("is-language-supported"));
        newspaper.mType = NewspaperType.parse(optGetValue(attributes, "type", NewspaperType.Newspaper.name()));
        newspaper.mPreviewWidth = getIntAttrValue(attributes.getAttribute("preview-width"), 10, 0);
        newspaper.mPreviewHeight = getIntAttrValue(attributes.getAttribute("preview-height"), 10, 0);
        newspaper.mRegionalParentCid = attributes.getAttribute("regional-parent-cid");
        newspaper.mRegionalParentName = attributes.getAttribute("regional-parent-name");

        return newspaper;
    }

    /**
     * Returns null rather than throwing when super.clone reports CloneNotSupportedException, so
     * callers must handle a null result.
     */
    @Override
    public Object clone() {
        Object c = null;
        try {
            c = (Newspaper) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return c;
    }

    public void setOrder(long order) {
        mOrder = order;
    }

    public long getOrder() {
        return mOrder;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String value) {
        mCid = value;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Computes the simplified title once and caches it. setTitle does not clear the cache, so the
     * value reflects the title at the first call that had one. While the title is null or empty it
     * returns null and tries again on the next call.
     */
    public String getTitleSimplified() {
        if (mTitleSimplied == null && !TextUtils.isEmpty(mTitle)) {
            mTitleSimplied = simplifyTitle(mTitle);
        }
        return mTitleSimplied;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public String getSupplementName() {
        return mSupplementName;
    }

    public void setSupplementName(String supplementName) {
        mSupplementName = supplementName;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public boolean getReadingAllowed() {
        return mReadingAllowed;
    }

    public void setReadingAllowed(boolean value) {
        mReadingAllowed = value;
    }

    public boolean getPrintingAllowed() {
        return mPrintingAllowed;
    }

    public void setPrintingAllowed(boolean value) {
        mPrintingAllowed = value;
    }

    public boolean getExportAllowed() {
        return mExportAllowed;
    }

    public void setExportAllowed(boolean value) {
        mExportAllowed = value;
    }

    public boolean getEnableSmart() {
        return mEnableSmart;
    }

    public void setEnableSmart(boolean smartEnabled) {
        mEnableSmart = smartEnabled;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int value) {
        mBackgroundColor = value;
    }

    public String getMedia() {
        return mMedia;
    }

    public boolean getIsRightToLeft() {
        return mIsRightToLeft;
    }

    public int getRate() {
        return mRate;
    }

    /**
     * Returns the largest rate among this title and its group items. With no group items it
     * returns mRate. For example, own rate 3 and group rates 5 and 2 give 5.
     */
    public int getGroupRate() {
        int rate = mRate;
        for (Newspaper item : getGroupItems()) {
            rate = Math.max(rate, item.getRate());
        }
        return rate;
    }

    /**
     * Keeps the latest date seen, starting from this title's own date. While the running value is
     * null, the next item's date is taken even if it is also null. For example, own null, then
     * items dated Mar 1 and Feb 1, gives Mar 1.
     */
    public Date getGroupLatestIssueDate() {
        Date lastIssueDate = latestIssueDate;
        for (Newspaper item : getGroupItems()) {
            if (lastIssueDate == null
                    || (item.latestIssueDate != null && item.latestIssueDate.compareTo(lastIssueDate) > 0))
                lastIssueDate = item.latestIssueDate;
        }
        return lastIssueDate;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public void setSchedule(String value) {
        mSchedule = value;
    }

    public void setSubscribed(boolean value) {
        mSubscribed = value;
    }

    public boolean getSubscribed() {
        return mSubscribed;
    }

    public String getParentCid() {
        return mParentCid;
    }

    public void setParentCid(String value) {
        mParentCid = value;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean value) {
        mIsFavorite = value;
    }

    public boolean isFree() {
        return mIsFree;
    }

    public String getCountryISOCode() {
        return mCountryISOCode == null ? "" : mCountryISOCode;
    }

    public void setCountryISOCode(String value) {
        mCountryISOCode = value;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public NewspaperType getType() {
        return mType;
    }

    public String getRegionalParentName() {
        return mRegionalParentName;
    }

    public String getRegionalParentCid() {
        return mRegionalParentCid;
    }

    public void setRegionalParentName(String value) {
        mRegionalParentName = value;
    }

    public void setRegionalParentCid(String value) {
        mRegionalParentCid = value;
    }

    /**
     * A title is a supplement only when it has a non-empty parent cid that differs from its own
     * cid. A title whose parent cid equals its cid is treated as a main title.
     */
    public boolean isSupplement() {
        return !TextUtils.isEmpty(mParentCid)
                && !mCid.equals(mParentCid);
    }

    public boolean isLanguageSupported() {
        return mIsLanguageSupported;
    }

    public String getLanguageIso() {
        return mLanguageIso;
    }

    public void setLanguage(Language value) {
        mLanguage = value;
    }

    public void setCountry(Country value) {
        mCountry = value;
    }

    public Country getCountry() {
        return mCountry;
    }

    public void setMedia(String value) {
        mMedia = value;
    }

    public void setIsRightToLeft(boolean value) {
        mIsRightToLeft = value;
    }

    public void setRate(int value) {
        mRate = value;
    }

    public void setIsFree(boolean value) {
        mIsFree = value;
    }

    public void setType(NewspaperType value) {
        mType = value;
    }

    public void setIsLanguageSupported(boolean value) {
        mIsLanguageSupported = value;
    }

    public void setLanguageIso(String value) {
        mLanguageIso = value;
    }

    public int getSupplementsCount() {
        return mSupplementsCount;
    }

    public void setSupplementsCount(int value) {
        mSupplementsCount = value;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public void setPreviewWidth(int value) {
        mPreviewWidth = value;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void setPreviewHeight(int value) {
        mPreviewHeight = value;
    }


    /**
     * Asks the application's newspaper provider for the services that list this cid, so the result
     * depends on the provider's current state.
     */
    public List<Service> getAvailableServices() {
        return GApp.sInstance.getNewspaperProvider().getServices(mCid);
    }

    /**
     * Removes one leading "The " (case-sensitive, including the space), then trims. For example
     * "The Times " becomes "Times", while "Theatre" and "the Times" keep their leading word.
     */
    public static String simplifyTitle(String title) {
        return title.replaceFirst("^The ", "").trim();
    }

    public List<Newspaper> getMergedItems() {
        if (mMergedItems == null) {
            mMergedItems = new ArrayList<>();
        }
        return mMergedItems;
    }

    public void setMergedItems(List<Newspaper> mergedItems) {
        mMergedItems = mergedItems;
    }

    /**
     * Returns this title unless a merged item has a strictly later latestIssueDate. Ties keep the
     * earlier candidate, and items with a null date are skipped. If this title's date is null, the
     * first merged item with a date replaces it.
     */
    public Newspaper getNewspaperMaxIssueDate() {
        Newspaper maxIssueDateNps = this;
        if (mMergedItems != null) {
            for (Newspaper np : mMergedItems) {
                if (np.latestIssueDate != null && (maxIssueDateNps.latestIssueDate == null || maxIssueDateNps.latestIssueDate.getTime() < np.latestIssueDate.getTime())) {
                    maxIssueDateNps = np;
                }
            }
        }
        return maxIssueDateNps;
    }

    public Date getMaxIssueDate() {
        Newspaper maxIssueDateNewspaper = getNewspaperMaxIssueDate();
        return maxIssueDateNewspaper == null ? null : maxIssueDateNewspaper.latestIssueDate;
    }

    /**
     * Collects this title's service and, recursively, the services of merged items, keyed by
     * service name. A later service with the same name replaces an earlier one. The returned order
     * follows the Hashtable's iteration, not insertion.
     */
    public List<Service> getServices() {
        Hashtable<String, Service> servicesUniqueList = new Hashtable<>();
        Service service = ServiceManager.getById(getServiceId());
        if (service != null) {
            servicesUniqueList.put(service.getName(), service);
        }
        if (mMergedItems != null && !mMergedItems.isEmpty()) {
            for (Newspaper np : mMergedItems) {
                for (Service s : np.getServices()) {
                    servicesUniqueList.put(s.getName(), s);
                }
            }
        }
        return new ArrayList<>(servicesUniqueList.values());
    }

    /**
     * True only when this title or one of its merged items has exactly this latestIssueDate
     * (Date.equals, to the millisecond) and the same service id. A null date or service gives
     * false.
     */
    public boolean serviceContainsDate(Service service, Date date) {
        boolean result = false;
        if (date != null && service != null) {
            List<Newspaper> nps = new ArrayList<>();
            nps.add(this);
            if (mMergedItems != null && !mMergedItems.isEmpty()) {
                nps.addAll(mMergedItems);
            }
            for (Newspaper np : nps) {
                if (date.equals(np.latestIssueDate)
                        && service.getId() == np.getServiceId()) {
                    return true;
                }
            }
        }
        return result;
    }

    public boolean isRadioDisabled() {
        return mRadioDisabled == 1;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public void setIsFeatured(boolean featured) {
        mIsFeatured = featured;
    }

    public Integer getFeaturedOrder() {
        return mFeaturedOrder;
    }

    public void setFeaturedOrder(Integer order) {
        mFeaturedOrder = order;
    }

    public void setGroup(boolean isGroup) {
        mIsGroup = isGroup;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public List<Newspaper> getGroupItems() {
        return mGroupItems;
    }

    /**
     * True for a null or empty schedule, or for one in the seven-character day pattern above;
     * other schedule text gives false.
     */
    public static boolean showFullDate(String schedule) {
        return TextUtils.isEmpty(schedule) ||
                sSchedulePattern.matcher(schedule).matches();
    }


    public enum NewspaperType {
        Newspaper,
        Magazine;

        /**
         * Case-insensitive match on "Magazine"; null or any other text, such as "journal", yields
         * Newspaper.
         */
        public static NewspaperType parse(String name) {
            if (Magazine.name().equalsIgnoreCase(name)) {
                return Magazine;
            }
            return Newspaper;
        }

        /**
         * Reads the plural label from the application's resources, so it needs GApp.sInstance to
         * be set.
         */
        public String getLocalizedName() {
            return this == Magazine ? GApp.sInstance.getResources().getString(R.string.magazines) : GApp.sInstance.getResources().getString(R.string.newspapers);
        }
    }
}
