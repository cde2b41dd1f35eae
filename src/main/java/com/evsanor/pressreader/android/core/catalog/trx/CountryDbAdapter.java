/*
 * Keeps each service's countries table, keyed by service id plus ISO code, and answers country
 * queries, including the number of distinct newspapers per country. It follows the same insert,
 * delete and query pattern as CategoryDbAdapter, with ISO code in place of category name.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

public class CountryDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "countries";
    public static final String CREATE_TABLE
        = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.SERVICE_ID + " INTEGER NOT NULL,"
            + Columns.ISO_CODE + " TEXT NOT NULL,"
            + Columns.NAME + " TEXT NOT NULL,"
            + "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID
                + "," + Columns.ISO_CODE + ")" + ");";

    /**
     * Indexes iso_code on its own for lookups that give no service id, as in getCountry with a
     * null serviceId.
     */
    public static final String[] CREATE_INDEXES = {
        "CREATE INDEX " + TABLE_NAME + "_idx_by_iso_code "
            + "ON " + TABLE_NAME + "(" + Columns.ISO_CODE + ");"
    };

    public static final class Columns {

        public static final String SERVICE_ID = "service_id";
        /**
         * Alias for the count column produced by getCountries, not a stored column.
         */
        public static final String COMPUTED_NEWS_COUNT = "news_count";
        public static final String ISO_CODE = "iso_code";
        public static final String NAME = "name";

    }

    /**
     * Resolves column indexes once, binds and executes one row per country, and closes the helper
     * in finally even if an insert throws.
     */
    public static void insertCountries(SQLiteDatabase db, Collection<Country> countries) {
        DatabaseUtils.InsertHelper ih
            = new DatabaseUtils.InsertHelper(db, TABLE_NAME);

        final int SERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
        final int ISO_CODE = ih.getColumnIndex(Columns.ISO_CODE);
        final int NAME = ih.getColumnIndex(Columns.NAME);
        try {
            for (Country country : countries) {
                ih.prepareForInsert();
                ih.bind(SERVICE_ID, country.getServiceId());
                ih.bind(ISO_CODE, country.getISOCode());
                ih.bind(NAME, country.getName());
                ih.execute();
            }
        } finally {
            ih.close();
        }
    }

    /**
     * The service id is a long written straight into the where clause, so service 5 gives
     * service_id=5 with no bound arguments.
     */
    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId,
                null);
    }

    /**
     * Joins on service and ISO code, counts distinct newspaper cids per ISO code and sorts by
     * country name. Countries with no linked newspaper drop out of the inner join, and rows
     * sharing an ISO code across the chosen services are merged into one.
     */
    public static Cursor getCountries(Long[] servicesIds) {
        return getRaw("SELECT c." + Columns.ISO_CODE
                + ", c." + Columns.NAME + ", count(DISTINCT  newspaper_cid) " + Columns.COMPUTED_NEWS_COUNT +
                " FROM " + TABLE_NAME + " c" +
                " INNER JOIN newspapers_to_countries news ON " +
                " c." + Columns.SERVICE_ID + "=news.newspaper_service_id" +
                " AND c." + Columns.ISO_CODE + "=news.country_iso_code" +
                " AND " + NewspaperDbAdapter.getServicesSelection(servicesIds, "c." + Columns.SERVICE_ID) +
                " GROUP BY " + "c." + Columns.ISO_CODE +
                " ORDER BY " + "c." + Columns.NAME,
                null);
    }

    /**
     * With a null serviceId the ISO code is matched across every service and several rows can come
     * back; with an id the primary key allows at most one.
     */
    public static Cursor getCountry(Long serviceId, String isoCode) {
        Cursor cursor;
        if (serviceId == null) {
            cursor = getEntities(TABLE_NAME, null, Columns.ISO_CODE + "=?",
                    new String[] { isoCode }, null);
        } else {
            cursor = getEntities(TABLE_NAME, null, Columns.SERVICE_ID + "=? AND " + Columns.ISO_CODE + "=?",
                    new String[] { String.valueOf(serviceId), isoCode }, null);
        }

        return cursor;
    }
}
