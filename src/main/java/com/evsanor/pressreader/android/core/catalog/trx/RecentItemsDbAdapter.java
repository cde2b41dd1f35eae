/*
 * Stores per-service rows of cid, date and preview size in the my_library_recent_orders table.
 * insert replaces all of a service's rows in one transaction. It deletes them through deleteAll
 * and then writes each RecentItem with a reused InsertHelper. Any exception is logged and rolls
 * the whole replacement back.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;

import java.util.List;

public class RecentItemsDbAdapter {

    public static final String TABLE_NAME = "my_library_recent_orders";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.DATE + " INT NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.SERVICE_ID + " INT NOT NULL," +
            Columns.WIDTH + " INT," +
            Columns.HEIGHT + " INT" +
            ");";
    /**
     * SQLite compares column names without regard to case, so (cid) indexes the CID column.
     */
    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_cid" + " ON " + TABLE_NAME + "(cid);"
    };

    private RecentItemsDbAdapter() {
    }

    /**
     * Unlike LatestDatesDbAdapter.insert, there is no early return. An empty list still deletes
     * and commits, which clears the service's rows. A null list throws inside the try, so the
     * delete is rolled back.
     */
    public static void insert(List<RecentItem> items, long serviceId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            db.beginTransaction();

            deleteAll(db, serviceId);

            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
            try {
                final int indexSERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
                final int indexCID = ih.getColumnIndex(Columns.CID);
                final int indexDate = ih.getColumnIndex(Columns.DATE);
                final int indexWidth = ih.getColumnIndex(Columns.WIDTH);
                final int indexHeight = ih.getColumnIndex(Columns.HEIGHT);

                for (RecentItem p : items) {
                    ih.prepareForInsert();

                    ih.bind(indexSERVICE_ID, p.getServiceId());
                    ih.bind(indexCID, p.getCID());
                    // Each item needs a date; a null date throws and rolls back every row of this
                    // call, including the delete.
                    ih.bind(indexDate, p.getDate().getTime());
                    ih.bind(indexWidth, p.getWidth());
                    ih.bind(indexHeight, p.getHeight());

                    ih.execute();
                }
            } finally {
                ih.close();
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete errors are logged and swallowed, so insert still goes on to write its rows.
     */
    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        try {
            db.delete(TABLE_NAME, Columns.SERVICE_ID + "=?", new String[]{String.valueOf(serviceId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final static class Columns {
        public static final String SERVICE_ID = "service_id";
        public static final String CID = "CID";
        public static final String DATE = "issue_date";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }

}
