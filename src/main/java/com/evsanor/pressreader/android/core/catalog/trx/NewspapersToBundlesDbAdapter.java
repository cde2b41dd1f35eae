/*
 * Maps newspapers to the bundles that contain them, one row per newspaper per bundle, with a
 * per-link price, two flags, an issue date string and a weekdays enum ordinal. insert expands a
 * Bundle into those rows on a database the caller supplies, and deleteAll removes a service's
 * rows. The query methods join this table with the bundles or newspapers tables in both
 * directions. Lighter variants return just cids or cid-to-title maps. Methods that return a Cursor
 * hand it over open, while the list and map methods close theirs.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.NewspaperBundleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NewspapersToBundlesDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "newspapers_to_bundles";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.BUNDLE_ID + " TEXT NOT NULL," +
            Columns.PRICE + " INTEGER NOT NULL," +
            Columns.APPLY_TO_SECTIONS + " INTEGER NOT NULL," +
            Columns.IS_EXCLUDE + " INTEGER NOT NULL," +
            Columns.ISSUE_DATE + " TEXT," +
            Columns.ISSUE_WEEKDAYS + " TEXT NOT NULL" +
            ");";

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_bundle_by_cid" + " ON " + TABLE_NAME + "(" + Columns.CID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_bundle_id" + " ON " + TABLE_NAME + "(" + Columns.BUNDLE_ID + ");",
    };

    /**
     * Writes one row for each NewspaperBundleInfo of the bundle, all sharing the bundle's service
     * id and id. No transaction is opened here, so the caller's transaction, if any, decides
     * whether these rows commit together.
     */
    public static void insert(SQLiteDatabase db, Bundle bundle) {
        ContentValues values = new ContentValues();
        long serviceId = bundle.getServiceId();
        String bundleId = bundle.getId();
        for (NewspaperBundleInfo info : bundle.getNewspapersBundleInfo()) {
            // The same ContentValues is reused, so it is cleared before each row to drop the
            // previous row's values.
            values.clear();
            values.put(Columns.SERVICE_ID, serviceId);
            values.put(Columns.BUNDLE_ID, bundleId);
            values.put(Columns.CID, info.getCid());
            values.put(Columns.PRICE, info.getPrice());
            values.put(Columns.APPLY_TO_SECTIONS, info.isApplyToSections());
            values.put(Columns.IS_EXCLUDE, info.isExclude());
            // The column keeps the date's string form, not a timestamp; a missing date is stored
            // as null.
            values.put(Columns.ISSUE_DATE, info.getIssueDate() == null ? null : info.getIssueDate().toString());
            // Stores the enum's ordinal, so reordering the constants of that enum would change how
            // existing rows read back.
            values.put(Columns.ISSUE_WEEKDAYS, info.getIssueWeekDays().ordinal());
            db.insert(TABLE_NAME, null, values);
        }
    }

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    /**
     * Returns every bundle row linked to the newspaper, matching bundles.product_id to this
     * table's bundle_id and sorting by product_name. The cursor is returned open, so the caller is
     * responsible for closing it.
     */
    public static Cursor getBundles(long serviceId, String cid) {
        String query = "SELECT b.* FROM " + TABLE_NAME + " ntb INNER JOIN bundles b" +
                " ON b.service_id=ntb." + Columns.SERVICE_ID +
                " AND b.product_id=ntb." + Columns.BUNDLE_ID +
                " WHERE ntb." + Columns.SERVICE_ID + "=? AND ntb." + Columns.CID + "=?" +
                " ORDER BY b.product_name";
        return getRaw(query, new String[]{
                String.valueOf(serviceId),
                cid,
        });
    }

    /**
     * Counterpart of getBundles: returns the newspapers in the bundle, ordered by title, as an
     * open cursor the caller must close.
     */
    public static Cursor getNewspapers(long serviceId, String bundleId) {
        String query = "SELECT n.* FROM " + TABLE_NAME + " ntb INNER JOIN newspapers n " +
                "ON n.service_id=ntb." + Columns.SERVICE_ID + " " +
                "AND n.cid=ntb." + Columns.CID + " " +
                "WHERE ntb." + Columns.SERVICE_ID + "=? AND ntb." + Columns.BUNDLE_ID + "=? " +
                "ORDER BY n.title";
        return getRaw(query, new String[]{
                String.valueOf(serviceId),
                bundleId,
        });
    }

    /**
     * Lists the cids linked to a bundle without joining the newspapers table, so cids that have no
     * newspaper row are included, in no set order. A bundle with no rows gives an empty list, and
     * a null cursor from getRaw gives null.
     */
    public static ArrayList<String> getNewspaperIds(long serviceId, String bundleId) {
        String query = "SELECT " + Columns.CID + " FROM " + TABLE_NAME + " WHERE " + Columns.SERVICE_ID + "=? AND " + Columns.BUNDLE_ID + "=?";
        Cursor c = getRaw(query, new String[]{
                String.valueOf(serviceId),
                bundleId,
        });

        if (c == null) {
            return null;
        }

        try {
            ArrayList<String> result = new ArrayList<>();
            int idxCid = c.getColumnIndex(Columns.CID);
            while (c.moveToNext()) {
                result.add(c.getString(idxCid));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Returns cid-to-title pairs for the bundle, ordered by lowercased title, so that "apple"
     * sorts before "Banana". The LinkedHashMap keeps that order. If the join yields the same cid
     * twice, the later title replaces the earlier one while the key keeps its first position. A
     * null cursor from getRaw gives null.
     */
    public static LinkedHashMap<String, String> getNewspaperIdTitlePairs(long serviceId, String bundleId) {
        String query = "SELECT n.cid, n.title" +
                " FROM " + TABLE_NAME + " ntb " +
                "INNER JOIN newspapers n " +
                "ON n.service_id=ntb." + Columns.SERVICE_ID + " " +
                "AND n.cid=ntb." + Columns.CID + " " +
                "WHERE ntb." + Columns.SERVICE_ID + "=? AND ntb." + Columns.BUNDLE_ID + "=? " +
                "ORDER BY LOWER (n.title) ASC";
        Cursor c = getRaw(query, new String[]{
                String.valueOf(serviceId),
                bundleId,
        });

        if (c == null) {
            return null;
        }
        try {
            LinkedHashMap<String, String> result = new LinkedHashMap<>();
            int idxCid = c.getColumnIndex("cid");
            int idxName = c.getColumnIndex("title");
            while (c.moveToNext()) {
                result.put(c.getString(idxCid), c.getString(idxName));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Same result as getNewspaperIdTitlePairs; serviceId is unboxed to long for the call, so it
     * must not be null.
     */
    public static LinkedHashMap<String, String> getNewspaperIdTitlePair(Long serviceId, String bundleId) {
        return getNewspaperIdTitlePairs(serviceId, bundleId);
    }

    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String CID = "cid";
        public static final String BUNDLE_ID = "bundle_id";
        public static final String PRICE = "price";
        public static final String APPLY_TO_SECTIONS = "apply_to_sections";
        public static final String IS_EXCLUDE = "is_exclude";
        public static final String ISSUE_DATE = "issue_date";
        public static final String ISSUE_WEEKDAYS = "issue_weekdays";
    }
}
