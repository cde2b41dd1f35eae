/*
 * Stores each service's bundle products in the bundles table and reads them back as cursors.
 * insertBundles also writes each bundle's newspaper links through NewspapersToBundlesDbAdapter, so
 * both tables are filled in one pass. deleteAll removes rows from this table only.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;

import java.util.Collection;

public class BundleDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "bundles";

    /**
     * The composite primary key (service_id, product_id) lets the same product id exist under
     * several services. Flags are INTEGER columns; start date, store product id, currency, price
     * and order may be null, and every other column must be set or the row is rejected.
     */
    public static final String CREATE_TABLE
        = "CREATE TABLE " + TABLE_NAME
            + " (" + Columns.SERVICE_ID + " INTEGER NOT NULL,"
            + Columns.ID + " TEXT NOT NULL,"
            + Columns.NAME + " TEXT NOT NULL,"
            + Columns.TYPE + " INTEGER NOT NULL,"
            + Columns.ISSUE_DATE_FROM + " TEXT NOT NULL,"
            + Columns.ISSUE_DATE_TO + " TEXT NOT NULL,"
            + Columns.IS_FLEXIBLE + " INTEGER NOT NULL,"
            + Columns.IS_RENEWABLE + " INTEGER NOT NULL,"
            + Columns.IS_RENEWABLE_IN_APPSTORE + " INTEGER NOT NULL,"
            + Columns.IS_SUBSCRIPTION + " INTEGER NOT NULL,"
            + Columns.BUNDLE_START_DATE + " TEXT,"
            + Columns.ISSUES_LIMIT + " INTEGER NOT NULL,"
            + Columns.PREPAID_ISSUES_EXPIRED_AFTER + " TEXT NOT NULL,"
            + Columns.ITUNES_PRODUCT_ID + " TEXT, "
            + Columns.CURRENCY + " TEXT, "
            + Columns.BUNDLE_PRICE + " TEXT, "
            + Columns.ORDER +" INTEGER,"
            + " CONSTRAINT primary_key_constraint PRIMARY KEY ("
                + Columns.SERVICE_ID + "," + Columns.ID + ")"
            + ");";

    public static final class Columns {

        public static final String SERVICE_ID = "service_id";
        public static final String ID = "product_id";
        public static final String NAME = "product_name";
        public static final String TYPE = "product_type";
        public static final String ISSUE_DATE_FROM = "issue_date_from";
        public static final String ISSUE_DATE_TO = "issue_date_to";
        public static final String IS_FLEXIBLE = "is_flexible";
        public static final String IS_RENEWABLE = "is_renewable";
        public static final String IS_RENEWABLE_IN_APPSTORE = "is_renewable_in_appstore";
        public static final String IS_SUBSCRIPTION = "is_subscription";
        public static final String BUNDLE_START_DATE = "bundle_start_date";
        public static final String ISSUES_LIMIT = "issues_limit";
        public static final String PREPAID_ISSUES_EXPIRED_AFTER = "prepaid_issues_expired_after";
        public static final String ITUNES_PRODUCT_ID = "itunes_product_id";
        public static final String CURRENCY = "currency";
        public static final String BUNDLE_PRICE = "bundle_price";
        public static final String ORDER = "order_num";

    }

    /**
     * One ContentValues is reused and cleared for each bundle so no value carries over between
     * rows. db.insert reports a rejected row such as a duplicate key by returning -1, not by
     * throwing, and the loop still goes on to that bundle's link rows. Works on the database the
     * caller passes, so any transaction around it is up to the caller.
     */
    public static void insertBundles(SQLiteDatabase db, Collection<Bundle> bundles) {
        ContentValues values = new ContentValues();

        for (Bundle bundle : bundles) {
            values.clear();
            values.put(Columns.SERVICE_ID, bundle.getServiceId());
            values.put(Columns.ID, bundle.getId());
            values.put(Columns.NAME, bundle.getName());
            values.put(Columns.TYPE, bundle.getBundleTypeInt());
            values.put(Columns.ISSUE_DATE_FROM, bundle.getIssueDateFrom());
            values.put(Columns.ISSUE_DATE_TO, bundle.getIssueDateTo());
            // ContentValues stores these Boolean flags as 1 or 0 in their INTEGER columns.
            values.put(Columns.IS_FLEXIBLE, bundle.isFlexible());
            values.put(Columns.IS_RENEWABLE, bundle.isRenewable());
            values.put(Columns.IS_RENEWABLE_IN_APPSTORE, bundle.isRenewableInAppstore());
            values.put(Columns.IS_SUBSCRIPTION, bundle.isSubscription());
            // The column allows null, so a missing start date is stored as null.
            values.put(Columns.BUNDLE_START_DATE, bundle.getBundleStartDate() == null
                    ? null : bundle.getBundleStartDate().toString());
            values.put(Columns.ISSUES_LIMIT, bundle.getIssuesLimit());
            values.put(Columns.PREPAID_ISSUES_EXPIRED_AFTER, bundle.getPrepaidIssuesExpiredAfter());
            values.put(Columns.ITUNES_PRODUCT_ID, bundle.getItunesProductId());
            values.put(Columns.CURRENCY, bundle.getRawCurrency());
            values.put(Columns.BUNDLE_PRICE, bundle.getBundlePrice());
            values.put(Columns.ORDER, bundle.getOrder());

            db.insert(TABLE_NAME, null, values);

            NewspapersToBundlesDbAdapter.insert(db, bundle);
        }
    }

    /**
     * Removes only this service's bundle rows; the link rows written by
     * NewspapersToBundlesDbAdapter are not touched here.
     */
    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) });
    }

    /**
     * Counts through BaseDbAdapter.getCount, so any error yields 0 rather than an exception.
     */
    public static int getBundlesCount(long serviceId) {
        return getCount(TABLE_NAME, Columns.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) });
    }

    /**
     * Returns all columns of the service's bundles, sorted by product name.
     */
    public static Cursor getBundles(long serviceId) {
        return getEntities(TABLE_NAME, null, Columns.SERVICE_ID + "=?",
                new String[] { String.valueOf(serviceId) }, Columns.NAME);
    }

    /**
     * Yields at most one row because service id plus product id is the primary key, so the name
     * ordering has no effect.
     */
    public static Cursor getBundle(long serviceId, String id) {
        return getEntities(TABLE_NAME, null,
                Columns.SERVICE_ID + "=? AND " + Columns.ID + "=?",
                new String[] { String.valueOf(serviceId), id }, Columns.NAME);
    }
}
