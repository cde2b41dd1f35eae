/*
 * Links newspapers to country ISO codes by service id and finds newspapers by country with
 * optional filters. insert writes one row per country of each newspaper, falling back to the
 * newspaper's own ISO code when it lists none, and deleteAll clears a service's rows. getCountries
 * and getNewspapers join this table with the countries and newspapers tables and return open
 * cursors that the caller must close.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.List;

public class NewspapersToCountriesDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "newspapers_to_countries";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.COUNTRY_ISO_CODE + " TEXT NOT NULL" +
            ");";

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_newspaper_cid" + " ON " + TABLE_NAME + "(" + Columns.CID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_country_iso_code" + " ON " + TABLE_NAME + "(" + Columns.COUNTRY_ISO_CODE + ");",
    };

    /**
     * Null or empty input returns before any helper is created. The caller supplies the database
     * and any transaction around the inserts.
     */
    public void insert(SQLiteDatabase db, List<Newspaper> newspapers) {
        if (newspapers == null || newspapers.isEmpty()) {
            return;
        }

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);

        try {
            final int indexSERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
            final int indexCID = ih.getColumnIndex(Columns.CID);
            final int indexCOUNTRY_ISO_CODE = ih.getColumnIndex(Columns.COUNTRY_ISO_CODE);

            for (Newspaper n : newspapers) {
                // Every newspaper gets at least one row: with no countries list, its single
                // getCountryISOCode value is used instead.
                if (n.countries == null || n.countries.size() == 0) {
                    ih.prepareForInsert();
                    ih.bind(indexSERVICE_ID, n.getServiceId());
                    ih.bind(indexCID, n.getCid());
                    ih.bind(indexCOUNTRY_ISO_CODE, n.getCountryISOCode());
                    ih.execute();
                } else {
                    for (Country c : n.countries) {
                        ih.prepareForInsert();
                        ih.bind(indexSERVICE_ID, n.getServiceId());
                        ih.bind(indexCID, n.getCid());
                        ih.bind(indexCOUNTRY_ISO_CODE, c.getISOCode());
                        ih.execute();
                    }
                }
            }
        } finally {
            ih.close();
        }
    }

    public void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    /**
     * Returns the country rows linked to one newspaper, matched on service id and iso_code and
     * sorted by country name.
     */
    public Cursor getCountries(long serviceId, String cid) {
        String query = "SELECT c.* FROM " + TABLE_NAME + " ntc INNER JOIN countries c" +
                " ON c.service_id=ntc." + Columns.SERVICE_ID +
                " AND c.iso_code=ntc." + Columns.COUNTRY_ISO_CODE + " " +
                "WHERE ntc." + Columns.SERVICE_ID +  "=?" +
                " AND ntc." + Columns.CID + "=?" + " ORDER BY c.name";
        return getRaw(query, new String[]{
                String.valueOf(serviceId),
                cid,
        });
    }

    /**
     * Builds the WHERE clause step by step and appends the matching arguments, so placeholders and
     * arguments must stay in the same order: country, then language, title text and type, each
     * only when given. An empty language or query string and a null type add no filter.
     */
    public Cursor getNewspapers(Long[] serviceId,
                                String countryISOCode,
                                String languageIsoCode,
                                boolean removeSupplements,
                                String queryString,
                                Newspaper.NewspaperType type) {
        // The argument list starts with the country code, so the services clause must not add ?
        // placeholders of its own.
        String selection = NewspaperDbAdapter.getServicesSelection(serviceId, "ntc." + Columns.SERVICE_ID);
        selection += " AND ntc." + Columns.COUNTRY_ISO_CODE + "=?";
        if (removeSupplements) {
            // Keeps only newspapers whose parent_cid is their own cid, empty or NULL; any other
            // parent_cid excludes the row.
            selection += " AND ( n.parent_cid = n.cid" +
                    "  OR n.parent_cid = '' " +
                    "OR n.parent_cid IS NULL)";
        }

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(countryISOCode);

        if (!TextUtils.isEmpty(languageIsoCode)) {
            selection += " AND n.language_iso=?";
            selectionArgs.add(languageIsoCode);
        }
        if (!TextUtils.isEmpty(queryString)) {
            selection += " AND n.title LIKE ?";
            // String.format turns "Times" into "%times%", so the term matches anywhere in the
            // title; each %% pair produces a literal percent sign.
            selectionArgs.add(String.format("%%%s%%", queryString.toLowerCase()));
        }

        if (type != null)
        {
            selection += " AND n.type=?";
            // Types are compared by enum ordinal passed as text, for example "2" for the third
            // constant.
            selectionArgs.add(String.valueOf(type.ordinal()));
        }

        String query = "SELECT n.* FROM " + TABLE_NAME + " ntc " +
                "INNER JOIN newspapers n " +
                "ON n.service_id=ntc." + Columns.SERVICE_ID + " " +
                "AND n.cid=ntc." + Columns.CID + " " +
                "WHERE " + selection + " ORDER BY n.title";
        return getRaw(query, selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    public final static class Columns {
        public static final String SERVICE_ID = "newspaper_service_id";
        public static final String CID = "newspaper_cid";
        public static final String COUNTRY_ISO_CODE = "country_iso_code";
    }

}
