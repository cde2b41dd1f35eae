/*
 * Keeps each service's categories table and answers category queries, including how many distinct
 * newspapers fall in each category. Rows are keyed by service id plus category name, and a
 * category's parent is stored only by its name. Inserts, deletes and lookups all work per service,
 * except getCategory without a service id.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;

import java.util.Collection;

public class CategoryDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "categories";
    public static final String CREATE_TABLE
        = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.SERVICE_ID + " INTEGER NOT NULL,"
            + Columns.NAME + " TEXT NOT NULL,"
            + Columns.DISPLAY_NAME + " TEXT NOT NULL,"
            + Columns.PARENT_NAME + " TEXT,"
            + "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID
                + "," + Columns.NAME + ")" + ");";

    /**
     * Indexes name on its own, which serves lookups by name without a service id, as in
     * getCategory with a null serviceId.
     */
    public static final String[] CREATE_INDEXES = {
        "CREATE INDEX " + TABLE_NAME + "_idx_by_name "
            + "ON " + TABLE_NAME + "(" + Columns.NAME + ");"
    };

    public static final class Columns {

        public static final String SERVICE_ID = "service_id";
        /**
         * Alias for the count column produced by getCategories, not a stored column.
         */
        public static final String COMPUTED_NEWS_COUNT = "news_count";
        public static final String NAME = "name";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PARENT_NAME = "parent_name";

    }

    /**
     * Resolves column indexes once before the loop, then prepares, binds and executes each row;
     * the helper is closed in finally even if an insert throws.
     */
    public static void insertCategories(SQLiteDatabase db, Collection<Category> categories) {
        DatabaseUtils.InsertHelper ih
            = new DatabaseUtils.InsertHelper(db, TABLE_NAME);

        final int SERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
        final int NAME = ih.getColumnIndex(Columns.NAME);
        final int DISPLAY_NAME = ih.getColumnIndex(Columns.DISPLAY_NAME);
        final int PARENT_NAME = ih.getColumnIndex(Columns.PARENT_NAME);
        try {
            for (Category category : categories) {
                ih.prepareForInsert();
                ih.bind(SERVICE_ID, category.getServiceId());
                ih.bind(NAME, category.getName());
                ih.bind(DISPLAY_NAME, category.getDisplayName());
                // A category without a parent is stored with a null parent_name, which the schema
                // allows.
                ih.bind(PARENT_NAME, category.getParent() != null
                    ? category.getParent().getName() : null);
                ih.execute();
            }
        } finally {
            ih.close();
        }
    }

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=?",
            new String[] { String.valueOf(serviceId) });
    }

    /**
     * Joins categories to newspapers_to_categories on service and name, limits the rows to the
     * given services through NewspaperDbAdapter.getServicesSelection, and counts distinct
     * newspaper cids per name. A category linked to cids A, A and B reports 2. Grouping by name
     * alone merges same-named categories across the chosen services, and categories with no linked
     * newspaper drop out of the inner join.
     */
    public static Cursor getCategories(Long[] servicesIds) {
        return getRaw("SELECT c." + Columns.NAME
                + ", c." + Columns.DISPLAY_NAME + ", count(DISTINCT  newspaper_cid) " + Columns.COMPUTED_NEWS_COUNT +
                " FROM " + TABLE_NAME + " c" +
                " INNER JOIN newspapers_to_categories news ON " +
                " c." + Columns.SERVICE_ID + "=news.newspaper_service_id" +
                " AND c." + Columns.NAME + "=news.category_name" +
                " AND " + NewspaperDbAdapter.getServicesSelection(servicesIds, "c." + Columns.SERVICE_ID) +
                " GROUP BY " + "c." + Columns.NAME +
                " ORDER BY " + "c." + Columns.DISPLAY_NAME,
                null);
    }

    /**
     * With a null serviceId the match is by name across every service, so several rows can come
     * back; with an id the primary key allows at most one.
     */
    public static Cursor getCategory(Long serviceId, String name) {
        Cursor cursor;
        if (serviceId == null) {
            cursor = getEntities(TABLE_NAME, null, Columns.NAME + "=?",
                    new String[] { name }, null);
        } else {
            cursor = getEntities(TABLE_NAME, null, Columns.SERVICE_ID + "=? AND " + Columns.NAME + "=?",
                    new String[] { String.valueOf(serviceId), name }, null);
        }

        return cursor;
    }
}
