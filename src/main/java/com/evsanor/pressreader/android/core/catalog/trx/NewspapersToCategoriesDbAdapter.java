/*
 * Links newspapers to category names in one table, grouped by service id. insert walks each
 * newspaper's categories and regions into that table through a shared InsertHelper. The recursive
 * helper also adds a row for every ancestor of each category. Both insert and deleteAll work on
 * the database the caller passes in.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

public class NewspapersToCategoriesDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "newspapers_to_categories";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.SERVICE_ID + " INTEGER NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.CATEGORY_NAME + " TEXT NOT NULL" +
            ");";

    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_catalog_by_newspaper_cid" + " ON " + TABLE_NAME + "(" + Columns.CID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_category_name" + " ON " + TABLE_NAME + "(" + Columns.CATEGORY_NAME + ");",
    };

    /**
     * A null list does nothing, and an empty list creates and closes the helper without writing
     * anything. No transaction is opened here.
     */
    public void insert(SQLiteDatabase db, List<Newspaper> newspapers) {
        if (newspapers == null) {
            return;
        }

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);

        try {
            final int indexSERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
            final int indexCID = ih.getColumnIndex(Columns.CID);
            final int indexCATEGORY_NAME = ih.getColumnIndex(Columns.CATEGORY_NAME);

            // Categories and regions go into the same column, so queries on category_name treat
            // both kinds alike.
            for (Newspaper n : newspapers) {
                if (n.categories != null) {
                    for (Category c : n.categories) {
                        insertNewspaperToCategory(ih, indexSERVICE_ID, indexCID, indexCATEGORY_NAME, n, c);
                    }
                }
                if (n.regions != null) {
                    for (Category c : n.regions) {
                        insertNewspaperToCategory(ih, indexSERVICE_ID, indexCID, indexCATEGORY_NAME, n, c);
                    }
                }
            }
        } finally {
            ih.close();
        }
    }

    /**
     * Inserts the category's row, then recurses through getParent until it returns null, so A
     * under P under R yields rows for A, P and R. Shared ancestors are written again for each
     * child: categories A and B under P give rows A, P, B and P.
     */
    private void insertNewspaperToCategory(DatabaseUtils.InsertHelper ih, int indexSERVICE_ID, int indexCID, int indexCATEGORY_NAME, Newspaper n, Category c) {
        ih.prepareForInsert();

        ih.bind(indexSERVICE_ID, n.getServiceId());
        ih.bind(indexCID, n.getCid());
        ih.bind(indexCATEGORY_NAME, c.getName());

        ih.execute();

        // Also link the newspaper to every ancestor category
        if (c.getParent() != null) {
            insertNewspaperToCategory(ih, indexSERVICE_ID, indexCID, indexCATEGORY_NAME, n, c.getParent());
        }
    }

    public void deleteAll(SQLiteDatabase db, long serviceId) {
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    public final static class Columns {
        public static final String SERVICE_ID = "newspaper_service_id";
        public static final String CID = "newspaper_cid";
        public static final String CATEGORY_NAME = "category_name";
    }

}
