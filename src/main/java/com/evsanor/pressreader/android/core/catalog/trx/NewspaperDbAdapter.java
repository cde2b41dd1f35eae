/*
 * Stores the newspaper catalog in a SQLite table keyed by service id and cid, and answers catalog
 * queries over it. insertNewspapers writes rows in bulk and also fills the country and category
 * link tables, and the update methods later patch single columns. Queries go through
 * buildWhereClause, which turns a NewspaperFilter into a SQL condition plus positional arguments;
 * filterInternal wraps that in a SELECT whose cursor getNewspapers maps to Newspaper objects.
 * filter then merges rows of one title across services and folds in supplements and groups. On
 * most paths the list comes back in HashMap order, so callers sort it with the static comparators.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Database access for the newspapers table, built on BaseDbAdapter, whose getRaw and getEntities
 * run the queries here and return cursors that the reading methods close once they have mapped
 * them.
 */
public class NewspaperDbAdapter extends BaseDbAdapter {
    public static final String TABLE_NAME = "newspapers";
    /**
     * Projection item that filterInternal writes as is, without the table-name prefix. getCount
     * makes it the only column, so the first column of the single result row is the row count.
     */
    private static final String COLUMN_COUNT = "COUNT(*)";

    /**
     * If a cursor has a column with this name, getNewspapers reads the service id from it instead
     * of from service_id.
     */
    private static final String COLUMN_RECENTLY_SERVICE_ID = "recently_service_id";
    /**
     * Alias under which filterInternal exposes the issue_date of the joined recent-orders or
     * latest-date table in Recently and LinkedServiceWithDates modes. getNewspapers prefers a
     * nonzero value here over date_latest.
     */
    private static final String COLUMN_RECENTLY_DATE = "recently_date";

    /**
     * Reduced projection that leaves out columns such as reading_allowed, media and
     * background_color, so newspapers built from it keep the default values of those fields.
     * getCategoryCids uses it when it reloads a category's titles.
     */
    public static final String[] LOCALSTORE_COLUMNS = new String[]{
        Columns.SERVICE_ID,
        Columns.CID,
        Columns.TITLE,
        Columns.PARENT_NAME,
        Columns.RATE,
        Columns.SUPPLEMENT_NAME,
        Columns.COUNTRY_ISO_CODE,
        Columns.TITLE_IS_FREE,
        Columns.TITLE_IS_FAVORITE,
        Columns.LANGUAGE,
        Columns.PARENT_CID,
        Columns.TYPE,
        Columns.ORDER,
        Columns.LANGUAGE_ISO,
        Columns.DATE_LATEST,
        Columns.DATE_ACTIVATED,
        Columns.PREVIEW_WIDTH,
        Columns.PREVIEW_HEIGHT,
        Columns.LAYOUT_VERSION,
        Columns.ISSUE_VERSION,
        Columns.EXPUNGE_VERSION,
        Columns.RADIO_DISABLED,
        Columns.TITLE_IS_FEATURED,
        Columns.FEATURED_ORDER,
        Columns.IS_LANGUAGE_SUPPORTED,
        Columns.ENABLE_SMART,
        Columns.SCHEDULE,
    };
    /**
     * Index statements for the columns the filters and sorts compare on. They name the table
     * literally, so they must change together with TABLE_NAME.
     */
    public static final String[] CREATE_INDEXES = new String[]{
        "CREATE INDEX newspapers_idx_by_language_iso ON newspapers(language);",
        "CREATE INDEX newspapers_idx_by_cid ON newspapers(cid);",
        "CREATE INDEX newspapers_idx_by_parent_cid ON newspapers(parent_cid);",
        "CREATE INDEX newspapers_idx_by_country_iso_code ON newspapers(country_iso_code);",
        "CREATE INDEX newspapers_idx_by_title_is_free ON newspapers(title_is_free);",
        "CREATE INDEX newspapers_idx_by_title_is_favorite ON newspapers(title_is_favorite);",
        "CREATE INDEX newspapers_idx_by_rate ON newspapers(rate);",
        "CREATE INDEX newspapers_idx_by_title ON newspapers(title);",
        "CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured);"
    };
    /**
     * The primary key is the pair (service_id, cid), so the same cid under two services makes two
     * rows, which filter later merges into one title. NOT NULL columns must be bound on every
     * insert, which is why insertNewspapers stores an empty string when the country code is
     * missing.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    Columns.SERVICE_ID + " INTEGER NOT NULL," +
                    Columns.CID + " TEXT NOT NULL," +
                    Columns.TITLE + " TEXT NOT NULL," +
                    Columns.PARENT_NAME + " TEXT," +
                    Columns.READING_ALLOWED + " INTEGER NOT NULL," +
                    Columns.PRINTING_ALLOWED + " INTEGER NOT NULL," +
                    Columns.EXPORT_ALLOWED + " INTEGER NOT NULL," +
                    Columns.ENABLE_SMART + " INTEGER NOT NULL," +
                    Columns.BACKGROUND_COLOR + " INTEGER NOT NULL," +
                    Columns.MEDIA + " TEXT NOT NULL," +
                    Columns.IS_RIGHT_TO_LEFT + " INTEGER NOT NULL," +
                    Columns.RATE + " INTEGER NOT NULL," +
                    Columns.SUPPLEMENT_NAME + " TEXT," +
                    Columns.SCHEDULE + " TEXT NOT NULL," +
                    Columns.SUBSCRIBED + " INTEGER NOT NULL," +
                    Columns.COUNTRY_ISO_CODE + " TEXT NOT NULL," +
                    Columns.TITLE_IS_FREE + " INTEGER," +
                    Columns.TITLE_IS_FAVORITE + " INTEGER," +
                    Columns.LANGUAGE + " TEXT NOT NULL," +
                    Columns.PARENT_CID + " TEXT," +
                    Columns.TYPE + " INTEGER," +
                    Columns.ORDER + " INTEGER," +
                    Columns.REGIONAL_PARENT_CID + " TEXT," +
                    Columns.REGIONAL_PARENT_NAME + " TEXT," +
                    Columns.IS_LANGUAGE_SUPPORTED + " INTEGER," +
                    Columns.LANGUAGE_ISO + " TEXT NOT NULL," +
                    Columns.DATE_LATEST + " INTEGER," +
                    Columns.DATE_ACTIVATED + " INTEGER," +
                    Columns.PREVIEW_WIDTH + " INTEGER," +
                    Columns.PREVIEW_HEIGHT + " INTEGER," +
                    Columns.LAYOUT_VERSION + " INTEGER," +
                    Columns.RADIO_DISABLED + " INTEGER," +
                    Columns.EXPUNGE_VERSION + " TEXT," +
                    Columns.ISSUE_VERSION + " INTEGER," +
                    Columns.TITLE_IS_FEATURED + " INTEGER," +
                    Columns.FEATURED_ORDER + " INTEGER," +
                    "CONSTRAINT primary_key_constraint PRIMARY KEY " + "(" + NewspaperDbAdapter.Columns.SERVICE_ID + "," + NewspaperDbAdapter.Columns.CID + ")" +
                    ");";

    /**
     * Bulk-inserts the newspapers through a compiled InsertHelper statement, looking up each
     * column's bind index once before the loop. prepareForInsert clears the previous row's
     * bindings, so a column skipped by one of the if checks below is stored as NULL rather than
     * the last title's value. A newspaper whose (service_id, cid) pair already exists violates the
     * primary key. The caller supplies db, and any transaction around the whole batch belongs to
     * the caller.
     */
    public void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers) {
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, NewspaperDbAdapter.TABLE_NAME);
        try {
            final int indexSERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
            final int indexCID = ih.getColumnIndex(Columns.CID);
            final int indexTITLE = ih.getColumnIndex(Columns.TITLE);
            final int indexPARENT_NAME = ih.getColumnIndex(Columns.PARENT_NAME);
            final int indexREADING_ALLOWED = ih.getColumnIndex(Columns.READING_ALLOWED);
            final int indexPRINTING_ALLOWED = ih.getColumnIndex(Columns.PRINTING_ALLOWED);
            final int indexEXPORT_ALLOWED = ih.getColumnIndex(Columns.EXPORT_ALLOWED);
            final int indexENABLE_SMART = ih.getColumnIndex(Columns.ENABLE_SMART);
            final int indexBACKGROUND_COLOR = ih.getColumnIndex(Columns.BACKGROUND_COLOR);
            final int indexMEDIA = ih.getColumnIndex(Columns.MEDIA);
            final int indexIS_RIGHT_TO_LEFT = ih.getColumnIndex(Columns.IS_RIGHT_TO_LEFT);
            final int indexRATE = ih.getColumnIndex(Columns.RATE);
            final int indexSUPPLEMENT_NAME = ih.getColumnIndex(Columns.SUPPLEMENT_NAME);
            final int indexSCHEDULE = ih.getColumnIndex(Columns.SCHEDULE);
            final int indexSUBSCRIBED = ih.getColumnIndex(Columns.SUBSCRIBED);
            final int indexCOUNTRY_ISO_CODE = ih.getColumnIndex(Columns.COUNTRY_ISO_CODE);
            final int indexTITLE_IS_FREE = ih.getColumnIndex(Columns.TITLE_IS_FREE);
            final int indexTITLE_IS_FAVORITE = ih.getColumnIndex(Columns.TITLE_IS_FAVORITE);
            final int indexTITLE_IS_FEATURED = ih.getColumnIndex(Columns.TITLE_IS_FEATURED);
            final int indexLANGUAGE = ih.getColumnIndex(Columns.LANGUAGE);
            final int indexPARENT_CID = ih.getColumnIndex(Columns.PARENT_CID);
            final int indexREGIONAL_PARENT_CID = ih.getColumnIndex(Columns.REGIONAL_PARENT_CID);
            final int indexREGIONAL_PARENT_NAME = ih.getColumnIndex(Columns.REGIONAL_PARENT_NAME);
            final int indexIS_LANGUAGE_SUPPORTED = ih.getColumnIndex(Columns.IS_LANGUAGE_SUPPORTED);
            final int indexLANGUAGE_ISO = ih.getColumnIndex(Columns.LANGUAGE_ISO);
            final int indexPREVIEW_WIDTH = ih.getColumnIndex(Columns.PREVIEW_WIDTH);
            final int indexPREVIEW_HEIGHT = ih.getColumnIndex(Columns.PREVIEW_HEIGHT);
            final int indexDATE_LATEST = ih.getColumnIndex(Columns.DATE_LATEST);
            final int indexDATE_ACTIVATED = ih.getColumnIndex(Columns.DATE_ACTIVATED);
            final int indexTYPE = ih.getColumnIndex(Columns.TYPE);
            final int indexLAYOUT_VERSION = ih.getColumnIndex(Columns.LAYOUT_VERSION);
            final int indexEXPUNGE_VERSION = ih.getColumnIndex(Columns.EXPUNGE_VERSION);
            final int indexRADIO_DISABLED = ih.getColumnIndex(Columns.RADIO_DISABLED);
            final int indexISSUE_VERSION = ih.getColumnIndex(Columns.ISSUE_VERSION);

            final int indexFeaturedOrder = ih.getColumnIndex(Columns.FEATURED_ORDER);
            for (Newspaper newspaper : newspapers) {
                ih.prepareForInsert();
                ih.bind(indexSERVICE_ID, newspaper.getServiceId());
                ih.bind(indexCID, newspaper.getCid());
                ih.bind(indexTITLE, newspaper.getTitle());
                // Empty parent names, supplement names and parent cids are left unbound, so they
                // are stored as NULL rather than as an empty string.
                if (!TextUtils.isEmpty(newspaper.getParentName()))
                    ih.bind(indexPARENT_NAME, newspaper.getParentName());
                ih.bind(indexREADING_ALLOWED, newspaper.getReadingAllowed());
                ih.bind(indexPRINTING_ALLOWED, newspaper.getPrintingAllowed());
                ih.bind(indexEXPORT_ALLOWED, newspaper.getExportAllowed());
                ih.bind(indexENABLE_SMART, newspaper.getEnableSmart());
                ih.bind(indexBACKGROUND_COLOR, newspaper.getBackgroundColor());
                ih.bind(indexMEDIA, newspaper.getMedia());
                ih.bind(indexIS_RIGHT_TO_LEFT, newspaper.getIsRightToLeft());
                ih.bind(indexRATE, newspaper.getRate());
                if (!TextUtils.isEmpty(newspaper.getSupplementName()))
                    ih.bind(indexSUPPLEMENT_NAME, newspaper.getSupplementName());
                ih.bind(indexSCHEDULE, newspaper.getSchedule());
                ih.bind(indexSUBSCRIBED, newspaper.getSubscribed());
                // country_iso_code is NOT NULL, so a missing code is stored as an empty string;
                // getNewspapers treats an empty code as no country at all.
                ih.bind(indexCOUNTRY_ISO_CODE, newspaper.getCountryISOCode() == null ? "" : newspaper.getCountryISOCode());
                ih.bind(indexTITLE_IS_FREE, newspaper.isFree());
                ih.bind(indexTITLE_IS_FAVORITE, newspaper.isFavorite());
                ih.bind(indexTITLE_IS_FEATURED, newspaper.isFeatured());
                ih.bind(indexREGIONAL_PARENT_CID, newspaper.getRegionalParentCid());
                ih.bind(indexREGIONAL_PARENT_NAME, newspaper.getRegionalParentName());
                // getLanguage must not be null here, because its name fills the NOT NULL language
                // column.
                ih.bind(indexLANGUAGE, newspaper.getLanguage().getName());
                if (!TextUtils.isEmpty(newspaper.getParentCid()))
                    ih.bind(indexPARENT_CID, newspaper.getParentCid());
                ih.bind(indexIS_LANGUAGE_SUPPORTED, newspaper.isLanguageSupported());
                ih.bind(indexLANGUAGE_ISO, newspaper.getLanguageIso());
                // A preview width or height of zero or less is left unbound and so stored as NULL.
                if (newspaper.getPreviewWidth() > 0)
                    ih.bind(indexPREVIEW_WIDTH, newspaper.getPreviewWidth());
                if (newspaper.getPreviewHeight() > 0)
                    ih.bind(indexPREVIEW_HEIGHT, newspaper.getPreviewHeight());
                // Dates are stored as epoch milliseconds. A null date stays unbound, and
                // getNewspapers ignores a zero date when reading.
                if (newspaper.latestIssueDate != null)
                    ih.bind(indexDATE_LATEST, newspaper.latestIssueDate.getTime());
                if (newspaper.latestIssueActivationDate != null)
                    ih.bind(indexDATE_ACTIVATED, newspaper.latestIssueActivationDate.getTime());
                // The type is stored as its enum ordinal and decoded with values()[ordinal], so
                // reordering the NewspaperType constants would change the meaning of rows already
                // stored.
                ih.bind(indexTYPE, newspaper.getType().ordinal());
                ih.bind(indexEXPUNGE_VERSION, newspaper.mExpungeVersion);
                ih.bind(indexLAYOUT_VERSION, newspaper.mLayoutVersion);
                ih.bind(indexRADIO_DISABLED, newspaper.mRadioDisabled);
                ih.bind(indexISSUE_VERSION, newspaper.mIssueVersion);

                if(newspaper.getFeaturedOrder() != null)
                    ih.bind(indexFeaturedOrder, newspaper.getFeaturedOrder().intValue());

                // execute runs the insert for the bound row. The close in the finally block
                // releases the compiled statement even when a bind throws.
                ih.execute();
            }
        } finally {
            ih.close();
        }

        // The link tables are filled only after the loop has finished and the helper is closed,
        // and they receive the whole list.
        GApp.sInstance.getNewspapersToCountriesDbAdapter().insert(db, newspapers);
        GApp.sInstance.getNewspapersToCategoriesDbAdapter().insert(db, newspapers);
    }

    /**
     * Removes every catalog row of one service. Only the newspapers table is touched; the country
     * and category link tables are not.
     */
    public void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    /**
     * Maps each cursor row to a new Newspaper and closes the cursor, so the caller must not reuse
     * it. Columns are looked up by name, and each field is set only when its column is present.
     * That lets the same method read full rows, LOCALSTORE_COLUMNS projections and the aliased
     * columns from filterInternal. A null cursor gives an empty list.
     */
    public List<Newspaper> getNewspapers(Cursor cursor) {
        List<Newspaper> newspapers;
        if (cursor == null) {
            newspapers = new ArrayList<>();
        } else {
            newspapers = new ArrayList<>(cursor.getCount());
            // Caches that live for one call: one Country template per ISO code, cloned for each
            // newspaper, and one Language per name/ISO pair, whose single instance goes to every
            // newspaper with that pair.
            HashMap<String, Country> countryHash = new HashMap<>();
            HashMap<String, Language> languageHash = new HashMap<>();
            try {
                // Example: if the cursor has recently_service_id, the service id comes from it;
                // otherwise service_id is used, and with neither column the id keeps its default.
                int idxServiceId = cursor.getColumnIndex(COLUMN_RECENTLY_SERVICE_ID);

                if (idxServiceId < 0)
                    idxServiceId = cursor.getColumnIndex(Columns.SERVICE_ID);

                int idxCid = cursor.getColumnIndex(Columns.CID);
                int idxTitle = cursor.getColumnIndex(Columns.TITLE);
                int idxParentName = cursor.getColumnIndex(Columns.PARENT_NAME);
                int idxReadingAllowed = cursor.getColumnIndex(Columns.READING_ALLOWED);
                int idxPrintingAllowed = cursor.getColumnIndex(Columns.PRINTING_ALLOWED);
                int idxExportAllowed = cursor.getColumnIndex(Columns.EXPORT_ALLOWED);
                int idxEnableSmart = cursor.getColumnIndex(Columns.ENABLE_SMART);
                int idxBackgroundColor = cursor.getColumnIndex(Columns.BACKGROUND_COLOR);
                int idxMedia = cursor.getColumnIndex(Columns.MEDIA);
                int idxIsRightToLeft = cursor.getColumnIndex(Columns.IS_RIGHT_TO_LEFT);
                int idxRate = cursor.getColumnIndex(Columns.RATE);
                int idxSupplementName = cursor.getColumnIndex(Columns.SUPPLEMENT_NAME);
                int idxSchedule = cursor.getColumnIndex(Columns.SCHEDULE);
                int idxSubscribed = cursor.getColumnIndex(Columns.SUBSCRIBED);
                int idxCountryISOCode = cursor.getColumnIndex(Columns.COUNTRY_ISO_CODE);
                int idxIsFavorite = cursor.getColumnIndex(Columns.TITLE_IS_FAVORITE);
                int idxTitleIsFeatured = cursor.getColumnIndex(Columns.TITLE_IS_FEATURED);
                int idxLanguage = cursor.getColumnIndex(Columns.LANGUAGE);
                int idxParentCid = cursor.getColumnIndex(Columns.PARENT_CID);
                int idxIsFree = cursor.getColumnIndex(Columns.TITLE_IS_FREE);
                int idxIsLanguageSupported = cursor.getColumnIndex(Columns.IS_LANGUAGE_SUPPORTED);
                int idxLanguageIso = cursor.getColumnIndex(Columns.LANGUAGE_ISO);
                int idxDateLatest = cursor.getColumnIndex(Columns.DATE_LATEST);
                int idxDateLatestRecent = cursor.getColumnIndex(COLUMN_RECENTLY_DATE);
                int idxDateActivate = cursor.getColumnIndex(Columns.DATE_ACTIVATED);
                int idxPreviewWidth = cursor.getColumnIndex(Columns.PREVIEW_WIDTH);
                int idxPreviewHeight = cursor.getColumnIndex(Columns.PREVIEW_HEIGHT);
                int idxLAYOUT_VERSION = cursor.getColumnIndex(Columns.LAYOUT_VERSION);
                int idxEXPUNGE_VERSION = cursor.getColumnIndex(Columns.EXPUNGE_VERSION);
                int idxRADIO_DISABLED = cursor.getColumnIndex(Columns.RADIO_DISABLED);
                int idxISSUE_VERSION = cursor.getColumnIndex(Columns.ISSUE_VERSION);

                int idxType = cursor.getColumnIndex(Columns.TYPE);

                int idxFeaturedOrderIndex = cursor.getColumnIndex(Columns.FEATURED_ORDER);
                int idxRegionalParentCid = cursor.getColumnIndex(Columns.REGIONAL_PARENT_CID);
                int idxRegionalParentName = cursor.getColumnIndex(Columns.REGIONAL_PARENT_NAME);
                while (cursor.moveToNext()) {
                    Newspaper newspaper = new Newspaper();
                    if (idxServiceId >= 0)
                        newspaper.setServiceId(cursor.getLong(idxServiceId));
                    if (idxCid >= 0)
                        newspaper.setCid(cursor.getString(idxCid));
                    if (idxTitle >= 0)
                        newspaper.setTitle(cursor.getString(idxTitle));
                    if (idxParentName >= 0)
                        newspaper.setParentName(cursor.getString(idxParentName));
                    if (idxReadingAllowed >= 0)
                        newspaper.setReadingAllowed(cursor.getInt(idxReadingAllowed) != 0);
                    if (idxPrintingAllowed >= 0)
                        newspaper.setPrintingAllowed(cursor.getInt(idxPrintingAllowed) != 0);
                    if (idxExportAllowed >= 0)
                        newspaper.setExportAllowed(cursor.getInt(idxExportAllowed) != 0);
                    if (idxEnableSmart >= 0)
                        newspaper.setEnableSmart(cursor.getInt(idxEnableSmart) != 0);
                    if (idxBackgroundColor >= 0)
                        newspaper.setBackgroundColor(cursor.getInt(idxBackgroundColor));
                    if (idxMedia >= 0)
                        newspaper.setMedia(cursor.getString(idxMedia));
                    if (idxIsRightToLeft >= 0)
                        newspaper.setIsRightToLeft(cursor.getInt(idxIsRightToLeft) != 0);
                    if (idxRate >= 0)
                        newspaper.setRate(cursor.getInt(idxRate));
                    if (idxSupplementName >= 0)
                        newspaper.setSupplementName(cursor.getString(idxSupplementName));
                    if (idxSchedule >= 0)
                        newspaper.setSchedule(cursor.getString(idxSchedule));
                    if (idxSubscribed >= 0)
                        newspaper.setSubscribed(cursor.getInt(idxSubscribed) != 0);
                    // An empty or missing code leaves the country unset. The Country is built from
                    // the code alone, with an empty name and a count of zero, so its display name
                    // is not filled here.
                    if (idxCountryISOCode >= 0) {
                        String key = cursor.getString(idxCountryISOCode);
                        if (!TextUtils.isEmpty(key)) {
                            Country country = countryHash.get(key);
                            if (country == null) {
                                country = new Country(cursor.getString(idxCountryISOCode), "", 0);
                                countryHash.put(key, country);
                            }
                            // Each newspaper gets its own clone, so changing one title's country
                            // leaves the cached template and the other titles unchanged.
                            newspaper.setCountry((Country) country.clone());
                            newspaper.setCountryISOCode(cursor.getString(idxCountryISOCode));
                        }
                    }
                    if (idxIsFavorite >= 0)
                        newspaper.setIsFavorite(cursor.getInt(idxIsFavorite) != 0);

                    if (idxTitleIsFeatured >= 0)
                        newspaper.setIsFeatured(cursor.getInt(idxTitleIsFeatured) != 0);

                    // The language is set only when both columns are in the projection. The cache
                    // key joins name and ISO code with an underscore, e.g. English and en give
                    // English_en.
                    if (idxLanguage >= 0 && idxLanguageIso >= 0) {
                        String key = cursor.getString(idxLanguage) + "_" + cursor.getString(idxLanguageIso);
                        Language language = languageHash.get(key);
                        if (language == null) {
                            language = new Language(cursor.getString(idxLanguage), cursor.getString(idxLanguageIso));
                            languageHash.put(key, language);
                        }
                        newspaper.setLanguage(language);
                    }

                    if (idxParentCid >= 0)
                        newspaper.setParentCid(cursor.getString(idxParentCid));
                    if (idxIsFree >= 0)
                        newspaper.setIsFree(cursor.getInt(idxIsFree) != 0);
                    if (idxIsLanguageSupported >= 0)
                        newspaper.setIsLanguageSupported(cursor.getInt(idxIsLanguageSupported) != 0);
                    if (idxLanguageIso >= 0)
                        newspaper.setLanguageIso(cursor.getString(idxLanguageIso));

                    // If the cursor has recently_date and its value is nonzero, it overrides
                    // date_latest. A zero in either column is treated as no date.
                    if (idxDateLatestRecent >= 0 && cursor.getLong(idxDateLatestRecent) != 0) {
                        newspaper.latestIssueDate = new Date(cursor.getLong(idxDateLatestRecent));
                    } else if (idxDateLatest >= 0 && cursor.getLong(idxDateLatest) != 0) {
                        newspaper.latestIssueDate = new Date(cursor.getLong(idxDateLatest));
                    }

                    if (idxDateActivate >= 0 && cursor.getLong(idxDateActivate) != 0)
                        newspaper.latestIssueActivationDate = new Date(cursor.getLong(idxDateActivate));

                    if (idxPreviewWidth >= 0)
                        newspaper.setPreviewWidth(cursor.getInt(idxPreviewWidth));
                    if (idxPreviewHeight >= 0)
                        newspaper.setPreviewHeight(cursor.getInt(idxPreviewHeight));

                    if (idxRegionalParentCid >= 0)
                        newspaper.setRegionalParentCid(cursor.getString(idxRegionalParentCid));
                    if (idxRegionalParentName >= 0)
                        newspaper.setRegionalParentName(cursor.getString(idxRegionalParentName));

                    // Decodes the ordinal stored by insertNewspapers. The value must be a valid
                    // index into NewspaperType.values(), otherwise the array access throws.
                    if (idxType >= 0)
                        newspaper.setType(Newspaper.NewspaperType.values()[cursor.getInt(idxType)]);

                    if (idxEXPUNGE_VERSION >= 0)
                        newspaper.mExpungeVersion = cursor.getString(idxEXPUNGE_VERSION);

                    // Any exception while reading a version column is swallowed, leaving the field
                    // at the value a new Newspaper starts with.
                    if (idxLAYOUT_VERSION >= 0) {
                        try {
                            newspaper.mLayoutVersion = cursor.getInt(idxLAYOUT_VERSION);
                        } catch (Exception e) {
                        }
                    }

                    if (idxRADIO_DISABLED >= 0) {
                        try {
                            newspaper.mRadioDisabled = cursor.getInt(idxRADIO_DISABLED);
                        } catch (Exception e) {
                        }
                    }

                    if (idxISSUE_VERSION >= 0) {
                        try {
                            newspaper.mIssueVersion = cursor.getInt(idxISSUE_VERSION);
                        } catch (Exception e) {
                        }
                    }

                    // The featured order feeds ComparatorFeatured and the offsets in
                    // addFeaturedAdditionalItems.
                    if (idxFeaturedOrderIndex >= 0)
                        newspaper.setFeaturedOrder(cursor.getInt(idxFeaturedOrderIndex));

                    newspapers.add(newspaper);
                }
            } finally {
                cursor.close();
            }
        }
        return newspapers;
    }

    /**
     * Lists one language per ISO code for the given services, ordered by language name. Because
     * the query groups by language_iso alone, each row's language name comes from one of that
     * group's rows. No counts are filled, and with no cursor the list is empty.
     */
    public List<Language> getLanguages(Long[] serviceId) {
        List<Language> items = new ArrayList<>();

        Cursor cursor = getRaw(
                "SELECT language, language_iso FROM newspapers WHERE " + getServicesSelection(serviceId) + " GROUP BY language_iso ORDER BY language",
                null);
        if (cursor != null) {
            try {
                final int idxLanguage = cursor.getColumnIndex(Columns.LANGUAGE);
                final int idxIso = cursor.getColumnIndex(Columns.LANGUAGE_ISO);
                while (cursor.moveToNext()) {
                    items.add(new Language(
                            cursor.getString(idxLanguage),
                            cursor.getString(idxIso)
                    ));
                }
            } finally {
                cursor.close();
            }
        }

        return items;
    }

    public List<Language> getLanguages(NewspaperFilter filter) {
        List<Language> items = new ArrayList<>();

        // The service condition is not qualified with a table name here because this query reads
        // only the newspapers table.
        StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds()));
        List<String> selectionArgs = new ArrayList<>();
        // Counts distinct cids per language under the full filter, so a title offered by several
        // services counts once. buildWhereClause appends SQL and arguments in step, and the
        // arguments are bound by position, so the two must stay in the same order.
        buildWhereClause(filter, selection, selectionArgs);

        try {
            String sql =
                    " SELECT " +
                            Columns.LANGUAGE + ", " +
                            Columns.LANGUAGE_ISO + ", " +
                            "count(distinct " + Columns.CID + ") counter" +
                            " FROM " + TABLE_NAME +
                            " WHERE " + selection +
                            " GROUP BY " + Columns.LANGUAGE_ISO;

            Cursor cursor = getRaw(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
            if (cursor != null) {
                try {
                    int idxLanguage = cursor.getColumnIndex(NewspaperDbAdapter.Columns.LANGUAGE);
                    int idxIso = cursor.getColumnIndex(NewspaperDbAdapter.Columns.LANGUAGE_ISO);
                    int idxCounter = cursor.getColumnIndex("counter");

                    while (cursor.moveToNext()) {
                        items.add(new Language(
                                cursor.getString(idxLanguage),
                                cursor.getString(idxIso),
                                cursor.getInt(idxCounter)
                        ));
                    }
                } catch (Exception e) {
                    // A failure while reading rows is printed, and the rows read so far are still
                    // sorted and returned. The outer catch of Throwable likewise turns any other
                    // failure into whatever list was built.
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
                // The sort is locale-aware. At SECONDARY strength the collator tells accents apart
                // but not case, so deutsch and Deutsch compare equal.
                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(items, new Comparator<Language>() {
                    @Override
                    public int compare(Language lhs, Language rhs) {
                        return collator.compare(lhs.getName(), rhs.getName());
                    }
                });
            }
        } catch (Throwable e) {
        }
        return items;
    }

    /**
     * Counts distinct titles per newspaper type under the filter. Columns are read by position:
     * the type at 0 and the count at 1. A row whose stored ordinal is outside NewspaperType is
     * skipped by the inner catch instead of ending the loop.
     */
    public List<NewspaperTypeItem> getTypes(NewspaperFilter filter) {
        List<NewspaperTypeItem> items = new ArrayList<>();

        StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> selectionArgs = new ArrayList<>();
        buildWhereClause(filter, selection, selectionArgs);
        String columnType = TABLE_NAME + "." + Columns.TYPE;
        Cursor cursor = getRaw(
                "SELECT " + columnType + ", count(DISTINCT " + TABLE_NAME + "." + Columns.CID + ") FROM " + TABLE_NAME + " WHERE " + selection + " GROUP BY " + columnType,
                selectionArgs.toArray(new String[selectionArgs.size()]));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        NewspaperTypeItem newspaperTypeItem = new NewspaperTypeItem();
                        newspaperTypeItem.type = Newspaper.NewspaperType.values()[cursor.getInt(0)];
                        newspaperTypeItem.count = cursor.getInt(1);
                        items.add(newspaperTypeItem);
                    } catch (Exception e) {
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Sorted by the localized type name, so the order depends on the device locale.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(items, new Comparator<NewspaperTypeItem>() {
            @Override
            public int compare(NewspaperTypeItem lhs, NewspaperTypeItem rhs) {
                return collator.compare(lhs.type.getLocalizedName(), rhs.type.getLocalizedName());
            }
        });

        return items;
    }

    /**
     * One result row of getTypes: a type and the number of distinct titles of that type.
     */
    public static class NewspaperTypeItem {
        public Newspaper.NewspaperType type;
        public int count;
    }

    /**
     * Same as calling the two-argument version with countryMode false.
     */
    public List<Category> getCategories(NewspaperFilter filter) {
        return getCategories(filter, false);
    }

    /**
     * Counts distinct titles per category whose parent matches the mode. In countryMode the parent
     * is the region name, or the country ISO code when no region is set, so one of the two must be
     * set. Otherwise the parent is the filter's category, which gives its subcategories; with no
     * category, parent_name IS NULL selects top-level categories. The extra condition uses the
     * alias C, so it is valid only inside the join built below. Matching categories then get a
     * representative newspaper from getCategoryCids and are sorted by display name.
     */
    public List<Category> getCategories(NewspaperFilter filter, boolean countryMode) {
        List<Category> items = new ArrayList<>();

        StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> selectionArgs = new ArrayList<>();
        buildWhereClause(filter, selection, selectionArgs);
        if (countryMode) {
            selection.append(" AND C.parent_name=?");
            selectionArgs.add(filter.region != null ? filter.region.getName() : filter.country.getISOCode());
        } else if (filter.category != null) {
            selection.append(" AND C.parent_name=?");
            selectionArgs.add(filter.category.getName());
        } else {
            selection.append(" AND C.parent_name is null");
        }

        try {
            String sql =
                    " SELECT " +
                            "name, " +
                            "display_name, " +
                            "count(distinct " + TABLE_NAME + "." + Columns.CID + ") counter " +
                            " FROM categories C" +
                            " INNER JOIN newspapers_to_categories NC" +
                            " ON C.name=NC.category_name" +
                            " INNER JOIN " + TABLE_NAME +
                            " ON " + TABLE_NAME + "." + Columns.CID + "=NC.newspaper_cid" +
                            " WHERE " + selection +
                            " GROUP BY name";

            Cursor cursor = getRaw(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
            if (cursor != null) {
                HashMap<String, Category> items_hash = new HashMap<>();
                try {
                    int idxName = cursor.getColumnIndex("name");
                    int idxDisplayName = cursor.getColumnIndex("display_name");
                    int idxCount = cursor.getColumnIndex("counter");

                    while (cursor.moveToNext()) {
                        Category category = new Category(
                                cursor.getString(idxName),
                                cursor.getString(idxDisplayName),
                                cursor.getInt(idxCount)
                        );
                        items.add(category);
                        items_hash.put(category.getName(), category);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }

                // Representative titles are looked up only when at least one category matched. The
                // map lets getCategoryCids find each category by name.
                if (!items.isEmpty())
                    getCategoryCids(filter, items_hash);

                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(items, new Comparator<Category>() {
                    @Override
                    public int compare(Category lhs, Category rhs) {
                        return collator.compare(lhs.getDisplayName(), rhs.getDisplayName());
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        return items;
    }

    /**
     * Gives each category in items_hash one newspaper that has a latest issue date: its
     * highest-rated title, with ties broken by the smallest cid. The innermost query finds each
     * category's maximum rate, the middle one picks MIN(cid) among titles at that rate, and the
     * outer join back to newspapers adds service_id and date_latest. When two categories pick the
     * same cid, the later ones are reassigned below to their best-rated title not yet used.
     */
    private void getCategoryCids(NewspaperFilter filter, HashMap<String, Category> items_hash) {
        final StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds(), "N.service_id"));
        StringBuilder selection2 = new StringBuilder(selection);
        final List<String> selectionArgs = new ArrayList<>();
        // The filter is applied twice with one argument list. The first WHERE in the SQL text
        // takes selection and the second takes selection2, so adding selection's arguments first
        // keeps the placeholders aligned. Example: a keyword filter adds two arguments each time,
        // giving four, the first two for the inner query.
        buildWhereClause(filter, selection, selectionArgs, "N");
        buildWhereClause(filter, selection2, selectionArgs, "N");

        String sql = "SELECT\n" +
                "N." + Columns.CID + ", N.service_id, N." + Columns.DATE_LATEST + ", MN.category_name, MN.rate\n" +
                "FROM\n" +
                "(\n" +
                "    SELECT  MIN(N.cid) AS cid, MNC.category_name, MNC.rate  FROM newspapers_to_categories NC\n" +
                "    INNER JOIN \n" +
                "     newspapers N ON  NC.newspaper_cid = N.cid\n" +
                "    INNER JOIN \n" +
                "      (  \n" +
                "             SELECT NC.category_name, MAX(N.rate) AS rate  FROM newspapers_to_categories NC \n" +
                "             INNER JOIN \n" +
                "            newspapers N  ON  NC.newspaper_cid = N.cid\n" +
                "            WHERE " + selection.toString() +
                "             GROUP BY NC.category_name\n" +
                "        )  MNC \n" +
                "         ON NC.category_name = MNC.category_name   AND N.rate = MNC.rate\n" +
                "   WHERE " + selection2.toString() +
                "    GROUP BY MNC.category_name, MNC.rate\n" +
                ") MN \n" +
                "INNER JOIN \n" +
                "newspapers N ON  MN.cid = N.cid";

        Cursor cursor = getRaw(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
        HashSet<String> cids = new HashSet<>();
        List<Category> duplicatedItems = new ArrayList<>();

        // Columns are read by position and match the SELECT list of the outer query.
        final int idxCid = 0;
        final int idxService = 1;
        final int idxDate = 2;
        final int idxCategoryName = 3;

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Category category = items_hash.get(cursor.getString(idxCategoryName));
                    // Rows for unknown categories, or with no positive latest date, are ignored.
                    // The outer join can return one row per service for the chosen cid; each such
                    // row overwrites the category's newspaper, so the last one read wins.
                    if (category != null && !cursor.isNull(idxDate) && cursor.getLong(idxDate) > 0) {
                        Newspaper newspaper = new Newspaper();
                        newspaper.setCid(cursor.getString(idxCid));
                        newspaper.setServiceId(cursor.getLong(idxService));
                        newspaper.latestIssueDate = new Date(cursor.getLong(idxDate));
                        category.setNewspaper(newspaper);
                        // Example: if Sport and News both picked cid X, X stays with the category
                        // read first, and the category read second is queued in duplicatedItems.
                        if (cids.contains(newspaper.getCid())) {
                            duplicatedItems.add(category);
                        } else {
                            cids.add(newspaper.getCid());
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // For each queued category, its titles are loaded with LOCALSTORE_COLUMNS and sorted by
        // rate, highest first, because filter returns them in no fixed order. The first title that
        // has a latest date and is not yet used by another category replaces the shared one. If
        // none qualifies, the category keeps the shared newspaper. Each reassignment costs one
        // full filter query.
        for (Category category : duplicatedItems) {
            NewspaperFilter f = (NewspaperFilter) filter.clone();
            f.category = category;
            f.sort = NewspaperFilter.SortType.Rate;
            f.columns = LOCALSTORE_COLUMNS;
            List<Newspaper> newspapers = filter(f);
            Collections.sort(newspapers, new Comparator<Newspaper>() {
                @Override
                public int compare(Newspaper lhs, Newspaper rhs) {
                    return ((Integer) rhs.getRate()).compareTo(lhs.getRate());
                }
            });
            for (Newspaper newspaper : newspapers) {
                if (newspaper.latestIssueDate != null && !cids.contains(newspaper.getCid())) {
                    category.setNewspaper(newspaper);
                    cids.add(newspaper.getCid());
                    break;
                }
            }
        }
    }

    /**
     * Counts distinct titles per country through the newspapers_to_countries link table under the
     * filter. The ISO code becomes the Country's code, and name becomes its display name.
     */
    public List<Country> getCountries(NewspaperFilter filter) {
        List<Country> items = new ArrayList<>();

        StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> selectionArgs = new ArrayList<>();
        buildWhereClause(filter, selection, selectionArgs);

        try {
            String sql =
                    " SELECT " +
                            "iso_code, " +
                            "name, " +
                            "count(distinct " + TABLE_NAME + "." + Columns.CID + ") counter " +
                            " FROM countries C" +
                            " INNER JOIN newspapers_to_countries NC" +
                            " ON C.iso_code=NC.country_iso_code" +
                            " INNER JOIN " + TABLE_NAME +
                            " ON " + TABLE_NAME + "." + Columns.CID + "=NC.newspaper_cid" +
                            " WHERE " + selection +
                            " GROUP BY iso_code";

            Cursor cursor = getRaw(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
            if (cursor != null) {
                // If reading rows throws, the cursor is still closed and the exception is dropped
                // by the outer catch. The countries read so far are then returned without being
                // sorted.
                try {
                    int idxName = cursor.getColumnIndex("iso_code");
                    int idxDisplayName = cursor.getColumnIndex("name");
                    int idxCount = cursor.getColumnIndex("counter");

                    while (cursor.moveToNext()) {
                        items.add(new Country(
                                cursor.getString(idxName),
                                cursor.getString(idxDisplayName),
                                cursor.getInt(idxCount)
                        ));
                    }
                } finally {
                    cursor.close();
                }

                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(items, new Comparator<Country>() {
                    @Override
                    public int compare(Country lhs, Country rhs) {
                        // The country with ISO code _i is placed ahead of the other countries; the
                        // rest follow by collated name.
                        if ("_i".equals(lhs.getISOCode()))
                            return -1;
                        else if ("_i".equals(rhs.getISOCode()))
                            return 1;
                        else
                            return collator.compare(lhs.getName(), rhs.getName());
                    }
                });
            }
        } catch (Exception ignored) {
        }

        return items;
    }

    /**
     * Applies the filter with newspaper columns qualified by the table's own name.
     */
    private void buildWhereClause(NewspaperFilter filter, StringBuilder selection, List<String> selectionArgs) {
        buildWhereClause(filter, selection, selectionArgs, TABLE_NAME);
    }

    /**
     * Appends the filter's conditions to selection and their values to selectionArgs, in the same
     * order as the placeholders. newspapersAlias qualifies the newspaper columns, so joins can use
     * a short alias such as N. An empty selection is seeded with 1=1 so that every condition can
     * start with AND. The cid, cidList and remaining filters exclude one another and are tried in
     * that order. A parent item ends the clause early unless filterSupplements is set.
     */
    private void buildWhereClause(NewspaperFilter filter, StringBuilder selection, List<String> selectionArgs, String newspapersAlias) {
        if (selection.length() == 0)
            selection.append(" 1=1 ");

        if (!TextUtils.isEmpty(filter.group)) {
            // A named group restricts the query to the cids stored in the matching newspaper_group
            // rows of the filter's services. This runs its own query every time the clause is
            // built.
            List<NewspaperGroup> items = GApp.sInstance.getNewspaperGroupDbAdapter().load(getRaw(
                    "SELECT * FROM newspaper_group WHERE name=? AND " + getServicesSelection(filter.getServicesIds(), "newspaper_group" + "." + NewspaperDbAdapter.Columns.SERVICE_ID),
                    new String[]{filter.group}));
            // An unknown group adds a condition that is never true and returns, so no other filter
            // is applied and the query matches nothing.
            if (items.isEmpty()) {
                selection.append(" AND 1!=1 ");
                return;
            }
            // Adds one placeholder per cid across all matching groups, e.g. groups of 3 and 2 cids
            // give five question marks and five arguments.
            List<String> cidItems = new ArrayList<>();
            for (NewspaperGroup group : items) {
                for (int i = 0; i < group.cids.size(); i++)
                    cidItems.add("?");
                selectionArgs.addAll(group.cids);
            }
            selection.append(" AND " + newspapersAlias + ".cid in (" + TextUtils.join(",", cidItems) + ") ");
        }

        if (!TextUtils.isEmpty(filter.cid)) {
            selectionArgs.add(filter.cid);
            selection.append(" AND ").append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.CID).append("=?");
        } else if (filter.cidList != null && !filter.cidList.isEmpty()) {
            // cids are placed inside quoted literals, so embedded quotes are doubled
            List<String> escapedCids = new ArrayList<>();
            for (Object cid : filter.cidList)
                escapedCids.add(String.valueOf(cid).replace("'", "''"));
            selection.append(" AND ").append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.CID).append(" IN ('");
            selection.append(TextUtils.join("','", escapedCids));
            selection.append("') ");
        } else {
            // A parent item that is not a group selects its children. With a keyword the parent
            // itself also matches (parent_cid = ? OR cid = ?). Without one, titles whose cid
            // equals their parent_cid are excluded, which leaves only the children.
            if (filter.parentItem != null && !filter.parentItem.isGroup()) {
                if (!TextUtils.isEmpty(filter.filterKeyword)) {
                    selection
                            .append(" AND (")
                            .append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.PARENT_CID).append("=? OR ")
                            .append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.CID).append("=?")
                            .append(") ");
                    selectionArgs.add(filter.parentItem.getCid());
                    selectionArgs.add(filter.parentItem.getCid());
                } else {
                    selection.append(" AND ").append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.PARENT_CID).append("=? AND ")
                            .append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.CID).append("!=")
                            .append(newspapersAlias).append(".").append(NewspaperDbAdapter.Columns.PARENT_CID);
                    selectionArgs.add(filter.parentItem.getCid());
                }
                // Unless filterSupplements is set, the parent's conditions are the whole filter,
                // and keyword, language, type, country, region, category and mode are not applied.
                // filter sets this flag on a clone to mark which children also pass those
                // conditions.
                if (!filter.filterSupplements)
                    return;
            }

            if (!TextUtils.isEmpty(filter.filterKeyword)) {
                selection.append(" AND (").append(newspapersAlias).append(".").append(Columns.TITLE).append(" LIKE ?");
                // The keyword becomes a contains pattern: String.format turns each %% into a
                // literal %, so Times gives %times%. The keyword, in its original case, may also
                // match a cid exactly.
                selectionArgs.add(String.format("%%%s%%", filter.filterKeyword.toLowerCase()));
                selection.append(" OR ").append(newspapersAlias).append(".").append(Columns.CID).append("=?)");
                selectionArgs.add(filter.filterKeyword);
            }

            // Language and country codes are lowercased before the = comparison, so only codes
            // stored in lower case match.
            if (filter.language != null && !TextUtils.isEmpty(filter.language.getIsoName())) {
                selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.LANGUAGE_ISO).append("=?");
                selectionArgs.add(filter.language.getIsoName().toLowerCase());
            }
            if (filter.type != null) {
                selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.TYPE).append("=?");
                // The type is compared by the same ordinal that insertNewspapers stores.
                selectionArgs.add(String.valueOf(filter.type.ordinal()));
            }
            // Country, region and category match through subqueries on the link tables. Region and
            // category both use newspapers_to_categories, keyed by category name.
            if (filter.country != null) {
                selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.CID).append(" in (SELECT ").append("newspaper_cid").append(" FROM ").append("newspapers_to_countries").append(" WHERE ")
                        .append("country_iso_code").append("=?)");
                selectionArgs.add(filter.country.getISOCode().toLowerCase());
            }
            if (filter.region != null) {
                selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.CID).append(" in (SELECT ").append("newspaper_cid").append(" FROM ").append("newspapers_to_categories").append(" WHERE ")
                        .append("category_name").append("=?)");
                selectionArgs.add(filter.region.getName());
            }
            if (filter.category != null) {
                selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.CID).append(" in (SELECT ").append("newspaper_cid").append(" FROM ").append("newspapers_to_categories").append(" WHERE ")
                        .append("category_name").append("=?)");
                selectionArgs.add(filter.category.getName());
            }

            // Modes not listed here, including LinkedServiceWithDates, add no condition;
            // filterInternal handles their joins instead.
            switch (filter.mode) {
                case Free:
                    selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.TITLE_IS_FREE).append("=1");
                    break;
                case Favorites:
                    selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.TITLE_IS_FAVORITE).append("=1");
                    break;
                // Recently keeps only titles whose cid appears among the recent orders of the
                // filter's services.
                case Recently:
                    selection.append(" AND ")
                            .append(newspapersAlias)
                            .append(".")
                            .append(Columns.CID)
                            .append(" in (SELECT ")
                            .append("CID")
                            .append(" FROM ")
                            .append("my_library_recent_orders")
                            .append(" WHERE ")
                            .append(getServicesSelection(filter.getServicesIds(), "service_id"))
                            .append("  )");
                    break;
                case Featured:
                    selection.append(" AND ").append(newspapersAlias).append(".").append(Columns.TITLE_IS_FEATURED).append("=1");
                    break;
            }
        }
    }

    /**
     * Counts distinct titles across the given services, using a filter that holds only those
     * services.
     */
    public int getNewspapersCount(List<Service> services) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.setServices(services);
        return getNewspapersCount(filter);
    }

    /**
     * Counts titles by distinct cid, so a title carried by two services counts once. A null filter
     * applies no condition at all. Returns 0 when there is no cursor or it has no row.
     */
    public int getNewspapersCount(NewspaperFilter filter) {
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        if (filter != null) {
            selection = new StringBuilder(getServicesSelection(filter.getServicesIds()));
            buildWhereClause(filter, selection, selectionArgs);
        } else {
            selection.append("1=1");
        }

        Cursor cursor = getRaw("SELECT COUNT(DISTINCT " + Columns.CID + ") FROM " + TABLE_NAME + " WHERE " + selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * EXISTS yields 1 when the service has at least one row, and the method returns true only when
     * it yields 0. With no cursor, or no result row, it returns false.
     */
    public boolean isEmpty(Long serviceId) {
        boolean isEmpty = false;
        Cursor cursor = getRaw("SELECT EXISTS(SELECT 1 FROM " + TABLE_NAME + " WHERE " + getServicesSelection(new Long[]{serviceId}) + " LIMIT 1)", null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    isEmpty = cursor.getLong(0) == 1 ? false : true;
                }
            } finally {
                cursor.close();
            }

            return isEmpty;
        }
        return false;
    }

    /**
     * Sets or clears the favorite flag for one title in one service and reports whether at least
     * one row changed. accessService must not be null. A SQLiteException is dropped silently and
     * other exceptions are printed; both give false, as does a missing database.
     */
    public boolean updateFavorite(String cid, Service accessService, boolean isFavorite) {
        ContentValues updateContentValues = new ContentValues();
        updateContentValues.put(Columns.TITLE_IS_FAVORITE, isFavorite ? 1 : 0);

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                return db.update(TABLE_NAME,
                        updateContentValues,
                        Columns.CID + "=? and " + Columns.SERVICE_ID + "=?",
                        new String[]{
                                cid,
                                String.valueOf(accessService.getId())
                        }) <= 0 ? false : true;
            } catch (SQLiteException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Condition on the plain service_id column; the overload below describes the format.
     */
    public static String getServicesSelection(Long[] servicesIDs) {
        return getServicesSelection(servicesIDs, Columns.SERVICE_ID);
    }

    /**
     * Builds an OR of equality tests over the non-null ids. The ids are written into the SQL as
     * numbers, so the condition adds no placeholders. Example: {3, null, 7} gives a condition
     * equal to (service_id=3 OR service_id=7). A null or empty array, or one holding only nulls,
     * gives 1=1, which does not restrict the service.
     */
    public static String getServicesSelection(Long[] servicesIDs, String columnName) {
        if (servicesIDs != null && servicesIDs.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Long id : servicesIDs) {
                if (id != null) {
                    if (sb.length() > 0)
                        sb.append(" OR ");
                    sb.append(columnName).append("=").append(id).append(" ");
                }
            }
            if (sb.length() > 0)
                return " ( " + sb.toString() + " ) ";
        }
        return "1=1 ";
    }

    /**
     * Writes latest-issue dates and version fields for the titles of one service, skipping any
     * title missing either date. The updates run in a transaction that is committed and reopened
     * every 500 updated rows, with a 100 ms pause in between. Example: 1200 qualifying titles
     * commit after 500 and 1000, and the last 200 at the end. An exception stops the loop, and the
     * open batch ends without being marked successful, so it rolls back while earlier batches stay
     * committed.
     */
    public void updateLatestIssueInfo(Long serviceId, Collection<Newspaper> newspapers) {
        if (newspapers.isEmpty())
            return;

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();

                int counter = 0;
                // One ContentValues is reused. All six keys are put for every update, so no value
                // carries over from the previous title.
                ContentValues updateContentValues = new ContentValues();
                for (Newspaper newspaper : newspapers) {
                    if (newspaper.latestIssueDate != null && newspaper.latestIssueActivationDate != null) {
                        updateContentValues.put(Columns.DATE_LATEST, newspaper.latestIssueDate.getTime());
                        updateContentValues.put(Columns.DATE_ACTIVATED, newspaper.latestIssueActivationDate.getTime());
                        updateContentValues.put(Columns.EXPUNGE_VERSION, newspaper.mExpungeVersion);
                        updateContentValues.put(Columns.LAYOUT_VERSION, newspaper.mLayoutVersion);
                        updateContentValues.put(Columns.RADIO_DISABLED, newspaper.mRadioDisabled);
                        updateContentValues.put(Columns.ISSUE_VERSION, newspaper.mIssueVersion);
                        db.update(TABLE_NAME,
                                updateContentValues,
                                Columns.CID + "=? AND " + Columns.SERVICE_ID + "=?",
                                new String[]{newspaper.getCid(), String.valueOf(serviceId)});

                        // commit in batches so the database is not locked for too long
                        if (++counter >= 500) {
                            counter = 0;
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            Thread.sleep(100);
                            db.beginTransaction();
                        }
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores a title's preview size on every row with its cid, whatever the service, in a
     * one-statement transaction. A failure is printed and the update rolls back.
     */
    public void updatePreviewSize(Newspaper newspaper) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                ContentValues updateContentValues = new ContentValues();
                updateContentValues.put(Columns.PREVIEW_WIDTH, newspaper.getPreviewWidth());
                updateContentValues.put(Columns.PREVIEW_HEIGHT, newspaper.getPreviewHeight());
                db.update(TABLE_NAME, updateContentValues, Columns.CID + "=?", new String[]{newspaper.getCid()});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the services that carry the given cid, resolved through ServiceManager; rows whose
     * service id it does not resolve are left out. String.valueOf turns a null cid into the text
     * null.
     */
    public List<Service> getServices(String newspaperCid) {
        List<Service> result = new LinkedList<>();
        Cursor cursor = getEntities(TABLE_NAME,
                null,
                NewspaperDbAdapter.Columns.CID + "=?",
                new String[]{String.valueOf(newspaperCid)},
                null);
        if (cursor != null) {
            try {
                int idxServiceId = cursor.getColumnIndex(NewspaperDbAdapter.Columns.SERVICE_ID);
                while (cursor.moveToNext()) {
                    Service s = ServiceManager.getById(cursor.getLong(idxServiceId));
                    if (s != null)
                        result.add(s);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Copies stored issue data from one service's rows onto the given newspapers, matched by cid.
     * Dates only move forward: a stored date replaces the one in memory only when it is positive
     * and later, e.g. stored 2000 replaces 1500 but not 2500. The version fields are overwritten
     * for every matched cid. Hashtable rejects null keys, so each newspaper needs a cid, and with
     * duplicate cids only the last newspaper in the list is updated.
     */
    public void readDates(long serviceId, List<Newspaper> newspapers) {
        if (newspapers != null && !newspapers.isEmpty()) {
            Hashtable<String, Newspaper> hash = new Hashtable<>();
            for (Newspaper n : newspapers) {
                hash.put(n.getCid(), n);
            }
            Cursor cursor = getEntities(TABLE_NAME,
                    new String[]{
                            NewspaperDbAdapter.Columns.CID,
                            NewspaperDbAdapter.Columns.DATE_LATEST,
                            NewspaperDbAdapter.Columns.DATE_ACTIVATED,
                            NewspaperDbAdapter.Columns.ISSUE_VERSION,
                            NewspaperDbAdapter.Columns.EXPUNGE_VERSION,
                            NewspaperDbAdapter.Columns.RADIO_DISABLED,
                            NewspaperDbAdapter.Columns.LAYOUT_VERSION,
                    },
                    getServicesSelection(new Long[]{serviceId}),
                    null,
                    null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String cid = cursor.getString(0);
                        // Column positions follow the projection array above: cid at 0, the two
                        // dates at 1 and 2, then the version columns.
                        long date = cursor.getLong(1);
                        long dateActivated = cursor.getLong(2);
                        int issueVersion = cursor.getInt(3);
                        String expungeVersion = cursor.getString(4);
                        int radioDisabled = cursor.getInt(5);
                        int layoutVersion = cursor.getInt(6);

                        Newspaper n = hash.get(cid);
                        if (n != null) {
                            if (date > 0 && (n.latestIssueDate == null || n.latestIssueDate.getTime() < date))
                                n.latestIssueDate = new Date(date);

                            if (dateActivated > 0 && (n.latestIssueActivationDate == null || n.latestIssueActivationDate.getTime() < dateActivated))
                                n.latestIssueActivationDate = new Date(dateActivated);

                            n.mIssueVersion = issueVersion;
                            n.mExpungeVersion = expungeVersion;
                            n.mRadioDisabled = radioDisabled;
                            n.mLayoutVersion = layoutVersion;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same lookup, passing a null service id on to ServiceManager.getById.
     */
    public Newspaper getNewspaper(String cid) {
        return getNewspaper(null, cid);
    }

    /**
     * Loads one title by cid through filter with supplement counting on, so the result carries its
     * number of supplements. When the title exists under several services, filter merges the rows
     * into one. Returns null when nothing matches.
     */
    public Newspaper getNewspaper(Long serviceId, String cid) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.cid = cid;
        filter.addSupplementCount = true;
        filter.setService(ServiceManager.getById(serviceId));
        List<Newspaper> newspapers = filter(filter);
        return newspapers.isEmpty() ? null : newspapers.get(0);
    }

    /**
     * Builds and runs the SELECT for a filter and returns the open cursor, which the caller owns;
     * getNewspapers closes it. Recently mode inner-joins the recent orders, so a title appears
     * once per matching order. LinkedServiceWithDates left-joins newspapers_latest_date on cid and
     * service and keeps titles without a date. Both modes expose the joined issue_date as
     * recently_date.
     */
    private Cursor filterInternal(NewspaperFilter filter) {
        StringBuilder joinSelection = new StringBuilder();
        if (NewspaperFilter.Mode.Recently.equals(filter.mode)) {
            joinSelection.append(" INNER JOIN ")
                    .append("my_library_recent_orders")
                    .append(" ON ")
                    .append(TABLE_NAME)
                    .append(".")
                    .append(NewspaperDbAdapter.Columns.CID)
                    .append("=")
                    .append("my_library_recent_orders")
                    .append(".")
                    .append("CID");
        } else if (NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode)) {
            joinSelection.append(" LEFT JOIN ")
                    .append("newspapers_latest_date")
                    .append(" ON ")
                    .append(TABLE_NAME)
                    .append(".")
                    .append(NewspaperDbAdapter.Columns.CID)
                    .append("=")
                    .append("newspapers_latest_date")
                    .append(".")
                    .append("CID")
                    .append(" AND ")
                    .append(TABLE_NAME)
                    .append(".")
                    .append(NewspaperDbAdapter.Columns.SERVICE_ID)
                    .append("=")
                    .append("newspapers_latest_date")
                    .append(".")
                    .append("service_id");

        }

        // Service ids are qualified with the table name because both joined tables also have a
        // service_id column, which would make a bare name ambiguous.
        StringBuilder selection = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> selectionArgs = new ArrayList<>();
        buildWhereClause(filter, selection, selectionArgs);

        StringBuilder columns = new StringBuilder();
        // With no requested columns, every newspapers column is selected. Otherwise each column is
        // prefixed with the table name except COUNT(*), e.g. {cid, COUNT(*)} gives newspapers.cid,
        // COUNT(*).
        if (filter.columns == null || filter.columns.length == 0)
            columns.append(TABLE_NAME).append(".*");
        else {
            for (String column : filter.columns) {
                if (columns.length() != 0)
                    columns.append(", ");
                if (COLUMN_COUNT.equals(column))
                    columns.append(column);
                else
                    columns.append(TABLE_NAME).append(".").append(column);
            }
        }

        // The joined date is added after the requested columns, so positional reads of those
        // columns are unaffected.
        if (NewspaperFilter.Mode.Recently.equals(filter.mode))
            columns.append(", ").append("my_library_recent_orders").append(".").append("issue_date").append(" AS ").append(COLUMN_RECENTLY_DATE);
        else if (NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode))
            columns.append(", ").append("newspapers_latest_date").append(".").append("issue_date").append(" AS ").append(COLUMN_RECENTLY_DATE);

        StringBuilder sql = new StringBuilder(" SELECT " + columns);
        sql.append(" FROM ").append(TABLE_NAME);
        sql.append(joinSelection);
        sql.append(" WHERE ").append(selection);

        // In Recently mode the joined orders are also limited to the filter's services, on top of
        // the cid subquery from buildWhereClause.
        if (NewspaperFilter.Mode.Recently.equals(filter.mode))
            sql.append(" AND ").append(getServicesSelection(filter.getServicesIds(), "my_library_recent_orders.service_id"));

        return getRaw(sql.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    public int getCount(NewspaperFilter filter) {
        // Counts matching rows through filterInternal with COUNT(*) as the only column, on a clone
        // so the caller's columns stay as they were. This counts rows, not distinct cids, so a
        // title under two services counts twice, unlike getNewspapersCount. Returns 0 when there
        // is no row.
        filter = (NewspaperFilter) filter.clone();
        filter.columns = new String[]{COLUMN_COUNT};

        Cursor cursor = null;
        try {
            cursor = filterInternal(filter);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }

            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Collapses rows that share a cid and a latest issue date. The first row seen stays in the
     * result, and later ones are added to its merged items. The key uses the Date's text, so rows
     * without a date share a key such as X null. The result follows HashMap order, not input
     * order.
     */
    private List<Newspaper> filterRecently(NewspaperFilter filter, List<Newspaper> items) {
        HashMap<String, Newspaper> hash = new HashMap<>();
        for (Newspaper item : items) {
            String key = item.getCid()
                    + " "
                    + item.latestIssueDate;
            Newspaper newspaper = hash.get(key);
            if (newspaper != null) {
                if (newspaper.getMergedItems() == null)
                    newspaper.setMergedItems(new ArrayList<Newspaper>());
                newspaper.getMergedItems().add(item);
            } else {
                hash.put(key, item);
            }
        }

        return new ArrayList<>(hash.values());
    }

    /**
     * Wraps each library item as a Newspaper through Newspaper.create, keeping the input order.
     */
    public List<Newspaper> convertLibraryItems(List<MyLibraryItem> myLibraryItems) {
        List<Newspaper> myLibraryNewspapers = new ArrayList<>();
        for (MyLibraryItem item : myLibraryItems) {
            myLibraryNewspapers.add(Newspaper.create(item));
        }
        return myLibraryNewspapers;
    }

    /**
     * Runs the filter and then post-processes the titles. In Featured mode,
     * addFeaturedAdditionalItems first reduces the rows to one per cid and adds top favorites.
     * Recently and LinkedServiceWithDates rows are merged by cid and date. Other modes merge rows
     * of the same cid across services, fold supplements into their parents when asked, mark filter
     * compliance under a parent item and count supplements. Every non-empty result passes through
     * addAdditionalData.
     */
    public List<Newspaper> filter(NewspaperFilter filter) {
        List<Newspaper> items = getNewspapers(filterInternal(filter));
        addFeaturedAdditionalItems(items, filter);
        if (items.isEmpty()) {
            return items;
        } else if (NewspaperFilter.Mode.Recently.equals(filter.mode)
                || NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode)) {
            items = filterRecently(filter, items);
            return addAdditionalData(items, filter);
        } else {
            boolean skipSupplements = false;
            // Supplements are folded only when the filter both asks for it and supports it.
            if (filter.skipSupplements && filter.supportsSupplements()) {
                skipSupplements = true;
            }
            final HashMap<String, Newspaper> mainTitles = new HashMap<>(items.size());
            final HashMap<String, Newspaper> supplements = new HashMap<>();
            // A supplement whose parent was already seen is dropped, and one seen before its
            // parent is held back until after the loop. A repeated cid, which is the same title
            // from another service, is added to the first row's merged items.
            for (Newspaper item : items) {
                if (skipSupplements && item.isSupplement()) {
                    if (mainTitles.containsKey(item.getParentCid())) {
                        continue;
                    } else {
                        if (supplements.containsKey(item.getCid())) {
                            supplements.get(item.getCid()).getMergedItems().add(item);
                        } else {
                            supplements.put(item.getCid(), item);
                        }
                    }
                } else {
                    if (mainTitles.containsKey(item.getCid())) {
                        mainTitles.get(item.getCid()).getMergedItems().add(item);
                    } else {
                        mainTitles.put(item.getCid(), item);
                    }
                }
            }

            // Held-back supplements whose parent is not among the main titles become titles of
            // their own; the others are dropped because their parent is listed.
            Iterator<Newspaper> iterator = supplements.values().iterator();
            while (iterator.hasNext()) {
                Newspaper item = iterator.next();
                if (!mainTitles.containsKey(item.getParentCid())) {
                    mainTitles.put(item.getCid(), item);
                }
            }

            // Under a parent item the query runs again with filterSupplements set, so the keyword,
            // language and mode conditions apply as well. Titles that pass get mFilterCompliant
            // true, which both comparators use to list them first. The flag is set on every row,
            // including merged and dropped ones.
            if (filter.parentItem != null) {
                NewspaperFilter clone = (NewspaperFilter) filter.clone();
                clone.filterSupplements = true;
                Cursor cursor = filterInternal(clone);
                HashSet<String> goodCids = new HashSet<>();
                for (Newspaper goodItem : getNewspapers(cursor)) {
                    goodCids.add(goodItem.getCid());
                }
                for (Newspaper t : items) {
                    t.mFilterCompliant = goodCids.contains(t.getCid());
                }
            }

            // From here on items holds only the kept titles; merged rows are reachable through
            // getMergedItems.
            items = new ArrayList<>(mainTitles.values());
            // Supplement counts are distinct child cids per parent_cid within the filter's
            // services, leaving out rows that are their own parent. With one title the query is
            // narrowed to its cid; with more, every parent is counted and only those in the list
            // are used.
            if (!items.isEmpty() && filter.addSupplementCount) {
                HashMap<String, Newspaper> supplementTitles = new HashMap<>(items.size());
                for (Newspaper item : items) {
                    supplementTitles.put(item.getCid(), item);
                }
                String where = Columns.CID +
                        "!=" +
                        Columns.PARENT_CID +
                        " AND " +
                        getServicesSelection(filter.getServicesIds());

                String[] selectionArgs = null;
                if (items.size() == 1) {
                    where += " AND " + Columns.PARENT_CID + "=?";
                    selectionArgs = new String[]{items.get(0).getCid()};
                }
                Cursor cursor = getRaw("SELECT " +
                        Columns.PARENT_CID +
                        ", COUNT(DISTINCT " + Columns.CID + ") FROM " +
                        TABLE_NAME +
                        " WHERE " +
                        where +
                        " GROUP BY " + Columns.PARENT_CID, selectionArgs);
                try {
                    while (cursor.moveToNext()) {
                        String parentCid = cursor.getString(0);
                        if (!TextUtils.isEmpty(parentCid)) {
                            Newspaper supplement = supplementTitles.get(parentCid);
                            if (supplement != null) {
                                supplement.setSupplementsCount(cursor.getInt(1));
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return addAdditionalData(items, filter);
        }
    }

    /**
     * Adds optional data in place and returns the list it was given. With fillCountries, each
     * title gets its countries through one getCountries query per title. With groupData and no
     * group filter, titles that belong to a newspaper group are folded into one entry.
     */
    private List<Newspaper> addAdditionalData(List<Newspaper> items, NewspaperFilter filter) {
        if (filter.fillCountries) {
            for (Newspaper item : items) {
                NewspaperFilter f = (NewspaperFilter) filter.clone();
                f.cid = item.getCid();
                item.countries = getCountries(f);
            }
        }
        if (filter.groupData && TextUtils.isEmpty(filter.group)) {
            List<NewspaperGroup> itemsGroup = GApp.sInstance.getNewspaperGroupDbAdapter().load(getRaw(
                    "SELECT * FROM newspaper_group WHERE " + getServicesSelection(filter.getServicesIds(), "newspaper_group" + "." + NewspaperDbAdapter.Columns.SERVICE_ID),
                    null));
            // A group is folded only when at least two of its titles, and at least minItems, are
            // in the list; e.g. minItems 3 with two present leaves both titles as they are. The
            // top title under ComparatorRate takes the group's name and group flag, and the others
            // move into its group items and out of the list.
            for (NewspaperGroup item : itemsGroup) {
                HashSet<String> hash = new HashSet<>(item.cids);
                List<Newspaper> groupNewspapers = new ArrayList<>();
                for (Newspaper newspaper : items) {
                    if (hash.contains(newspaper.getCid())) {
                        groupNewspapers.add(newspaper);
                    }
                }
                if (groupNewspapers.size() <= 1 || groupNewspapers.size() < item.minItems)
                    continue;
                if (!groupNewspapers.isEmpty()) {
                    Collections.sort(groupNewspapers, new ComparatorRate());
                    groupNewspapers.get(0).setTitle(item.name);
                    groupNewspapers.get(0).setGroup(true);
                    for (int i = 1; i < groupNewspapers.size(); i++) {
                        groupNewspapers.get(0).getGroupItems().add(groupNewspapers.get(i));
                        items.remove(groupNewspapers.get(i));
                    }
                }
            }
        }
        return items;
    }

    /**
     * In Featured mode with services set, replaces the list with one title per cid and adds up to
     * five top-rated favorites. Featured orders are offset by service: non-primary services get
     * +100, +200 and so on in their order, and primary ones get (number of services + 1) * 100.
     * Example: services [A primary, B, C] give A +400, B +100 and C +200. Every featured order
     * must be non-null here, because it is unboxed for the addition.
     */
    private void addFeaturedAdditionalItems(List<Newspaper> newspapers, NewspaperFilter filter) {
        if (NewspaperFilter.Mode.Featured.equals(filter.mode) && filter.getServices() != null && !filter.getServices().isEmpty()) {
            final Map<String, Newspaper> hash = new HashMap<>(newspapers.size() + 5);
            int totalService = filter.getServices().size() + 1;

            int currentService = 1;
            for (Service service : filter.getServices()) {
                if (service.isPrimary()) {
                    for (Newspaper newspaper : newspapers) {
                        if (newspaper.getServiceId() == service.getId()) {
                            newspaper.setFeaturedOrder(newspaper.getFeaturedOrder() + totalService * 100);
                            newspaper.setTitle(newspaper.getTitle());
                            Newspaper duplicate = hash.get(newspaper.getCid());
                            // Within primary services, a cid keeps the entry with the lower
                            // featured order.
                            if (duplicate == null || duplicate.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                                hash.put(newspaper.getCid(), newspaper);
                            }
                        }
                    }

                } else {
                    for (Newspaper newspaper : newspapers) {
                        if (newspaper.getServiceId() == service.getId()) {
                            hash.put(newspaper.getCid(), newspaper);
                            newspaper.setFeaturedOrder(newspaper.getFeaturedOrder() + currentService * 100);
                            newspaper.setTitle(newspaper.getTitle());
                            Newspaper duplicate = hash.get(newspaper.getCid());
                            if (duplicate == null || duplicate.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                                hash.put(newspaper.getCid(), newspaper);
                            }
                        }
                    }
                    currentService++;
                }
            }

            // Favorites are loaded with the same filter in Favorites mode and ranked by
            // ComparatorRate. The top five get order 0, which places them before the offset titles
            // and replaces an entry of the same cid that has a higher order.
            NewspaperFilter filterFavorites = (NewspaperFilter) filter.clone();
            filterFavorites.mode = NewspaperFilter.Mode.Favorites;
            List<Newspaper> favorites = getNewspapers(filterInternal(filterFavorites));
            Collections.sort(favorites, new ComparatorRate());

            for (int index = 0; index < favorites.size() && index < 5; index++) {
                Newspaper newspaper = favorites.get(index);
                newspaper.setFeaturedOrder(0);
                newspaper.setTitle(newspaper.getTitle());
                Newspaper duplicate = hash.get(newspaper.getCid());
                if (duplicate == null || duplicate.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                    hash.put(newspaper.getCid(), newspaper);
                }
            }

            // The list is refilled from the map, so it follows HashMap order and any row not kept
            // in the map is dropped.
            newspapers.clear();
            newspapers.addAll(hash.values());
        }
    }

    /**
     * Orders titles by date: filter-compliant titles first, then the newest group issue date, with
     * a missing date counting as the epoch, then the higher group rate.
     */
    public static class ComparatorDate implements Comparator<Newspaper> {
        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            int compare;
            if (lhs.mFilterCompliant != rhs.mFilterCompliant) {
                compare = lhs.mFilterCompliant ? -1 : 1;
            } else {
                Date lhsDate = lhs.getGroupLatestIssueDate();
                if (lhsDate == null)
                    lhsDate = new Date(0);
                Date rhsDate = rhs.getGroupLatestIssueDate();
                if (rhsDate == null)
                    rhsDate = new Date(0);

                compare = rhsDate.compareTo(lhsDate);
                if (compare == 0) {
                    compare = ((Integer) rhs.getGroupRate()).compareTo(lhs.getGroupRate());
                }
            }
            return compare;
        }
    }

    /**
     * Orders by ascending featured order, with a null order counting as Integer.MAX_VALUE and so
     * sorting last; equal orders fall back to ComparatorRate. Example: orders 0, 100 and null sort
     * in that order.
     */
    public static class ComparatorFeatured implements Comparator<Newspaper> {

        /**
         * Tie-breaker shared by every comparison of this instance; ComparatorRate keeps no state.
         */
        Comparator<Newspaper> rateComparator = new ComparatorRate();

        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            Integer leftOrders = lhs.getFeaturedOrder() == null ? Integer.MAX_VALUE : lhs.getFeaturedOrder();
            Integer rightOrders = rhs.getFeaturedOrder() == null ? Integer.MAX_VALUE : rhs.getFeaturedOrder();
            return leftOrders.equals(rightOrders) ? rateComparator.compare(lhs, rhs) : leftOrders.compareTo(rightOrders);
        }
    }

    /**
     * Orders titles by rating: filter-compliant titles first, then the higher group rate, then the
     * newest group issue date, with a missing date counting as the epoch.
     */
    public static class ComparatorRate implements Comparator<Newspaper> {
        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            int compare;
            if (lhs.mFilterCompliant != rhs.mFilterCompliant) {
                compare = lhs.mFilterCompliant ? -1 : 1;
            } else {
                compare = ((Integer) rhs.getGroupRate()).compareTo(lhs.getGroupRate());
                if (compare == 0) {
                    Date lhsDate = lhs.getGroupLatestIssueDate();
                    if (lhsDate == null)
                        lhsDate = new Date(0);
                    Date rhsDate = rhs.getGroupLatestIssueDate();
                    if (rhsDate == null)
                        rhsDate = new Date(0);

                    compare = rhsDate.compareTo(lhsDate);
                }
            }
            return compare;
        }
    }

    /**
     * SQL column names of the newspapers table, used by the schema, the insert bindings, the
     * cursor lookups and every query here. ORDER names the column order_num.
     */
    public static final class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String CID = "cid";
        public static final String TITLE = "title";
        public static final String PARENT_NAME = "parent_name";
        public static final String READING_ALLOWED = "reading_allowed";
        public static final String PRINTING_ALLOWED = "printing_allowed";
        public static final String EXPORT_ALLOWED = "export_allowed";
        public static final String ENABLE_SMART = "enable_smart";
        public static final String BACKGROUND_COLOR = "background_color";
        public static final String MEDIA = "media";
        public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";
        public static final String RATE = "rate";
        public static final String SUPPLEMENT_NAME = "supplement_name";
        public static final String SCHEDULE = "schedule";
        public static final String SUBSCRIBED = "subscribed";
        public static final String COUNTRY_ISO_CODE = "country_iso_code";
        public static final String TITLE_IS_FREE = "title_is_free";

        public static final String TITLE_IS_FAVORITE = "title_is_favorite";

        public static final String LANGUAGE = "language";
        public static final String PARENT_CID = "parent_cid";
        public static final String TYPE = "type";
        public static final String ORDER = "order_num";

        public static final String REGIONAL_PARENT_CID = "regional_parent_cid";
        public static final String REGIONAL_PARENT_NAME = "regional_parent_name";
        public static final String IS_LANGUAGE_SUPPORTED = "is_language_supported";
        public static final String LANGUAGE_ISO = "language_iso";
        public static final String DATE_LATEST = "date_latest";
        public static final String DATE_ACTIVATED = "date_activated";
        public static final String PREVIEW_WIDTH = "preview_width";
        public static final String PREVIEW_HEIGHT = "preview_height";
        public static final String LAYOUT_VERSION = "layout_version";
        public static final String EXPUNGE_VERSION = "expunge_version";
        public static final String RADIO_DISABLED = "radio_disabled";
        public static final String ISSUE_VERSION = "issue_version";
        public static final String TITLE_IS_FEATURED = "title_is_featured";
        public static final String FEATURED_ORDER ="featured_order_num";
    }
}
