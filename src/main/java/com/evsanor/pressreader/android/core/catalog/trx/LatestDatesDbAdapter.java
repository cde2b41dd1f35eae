/*
 * Keeps one row per newspaper with its latest issue date, version fields and preview size, grouped
 * by service id. insert replaces all of a service's rows in one transaction. It first deletes them
 * through deleteAll, then writes one row per newspaper with a reused InsertHelper, and commits
 * only if every step finished without an exception. The CREATE_TABLE and CREATE_INDEXES strings
 * define the columns those inserts bind against.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

public class LatestDatesDbAdapter extends BaseDbAdapter {

    public static final String TABLE_NAME = "newspapers_latest_date";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.SERVICE_ID + " INT NOT NULL," +
            Columns.CID + " TEXT NOT NULL," +
            Columns.DATE + " INT NOT NULL," +
            Columns.LAYOUT_VERSION + " INTEGER," +
            Columns.EXPUNGE_VERSION + " TEXT," +
            Columns.ISSUE_VERSION + " INTEGER," +
            Columns.WIDTH + " INT," +
            Columns.HEIGHT + " INT" +
            ");";
    /**
     * SQLite matches column names without regard to case, so (cid) indexes the CID column declared
     * above.
     */
    public final static String[] CREATE_INDEXES = {
            "CREATE INDEX " + TABLE_NAME + "_idx_by_cid" + " ON " + TABLE_NAME + "(cid);"
    };

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LatestDatesDbAdapter() {
    }

    /**
     * A null or empty list returns before the transaction starts, so the service's stored rows
     * stay as they were. The serviceId argument only picks which rows to delete; each new row
     * takes its service id from its own newspaper.
     */
    public static void insert(List<Newspaper> newspapers, long serviceId) {
        if (newspapers == null || newspapers.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        try {
            db.beginTransaction();

            // Runs inside the transaction, so the deleted rows come back if a later insert fails
            // and the transaction ends without being marked successful.
            deleteAll(db, serviceId);

            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);

            try {
                // Column positions are looked up once and reused for every row.
                final int indexSERVICE_ID = ih.getColumnIndex(Columns.SERVICE_ID);
                final int indexCID = ih.getColumnIndex(Columns.CID);
                final int indexDate = ih.getColumnIndex(Columns.DATE);
                final int indexLAYOUT_VERSION = ih.getColumnIndex(Columns.LAYOUT_VERSION);
                final int indexEXPUNGE_VERSION = ih.getColumnIndex(Columns.EXPUNGE_VERSION);
                final int indexISSUE_VERSION = ih.getColumnIndex(Columns.ISSUE_VERSION);
                final int indexWidth = ih.getColumnIndex(Columns.WIDTH);
                final int indexHeight = ih.getColumnIndex(Columns.HEIGHT);

                for (Newspaper n : newspapers) {
                    ih.prepareForInsert();

                    ih.bind(indexSERVICE_ID, n.getServiceId());
                    ih.bind(indexCID, n.getCid());
                    // Stores the long from getTime(), so each newspaper needs a max issue date;
                    // without one the call throws and the whole replacement rolls back.
                    ih.bind(indexDate, n.getMaxIssueDate().getTime());
                    ih.bind(indexLAYOUT_VERSION, n.mLayoutVersion);
                    ih.bind(indexEXPUNGE_VERSION, n.mExpungeVersion);
                    ih.bind(indexISSUE_VERSION, n.mIssueVersion);
                    ih.bind(indexWidth, n.getPreviewWidth());
                    ih.bind(indexHeight, n.getPreviewHeight());

                    ih.execute();
                }
            } finally {
                // Closing the helper releases its compiled statements before the transaction is
                // committed or rolled back.
                ih.close();
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Failures are only logged and the caller is not told. Because
            // setTransactionSuccessful was not reached, endTransaction rolls everything back.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Errors from the delete are logged and swallowed, so insert goes on to write rows even if the
     * old ones could not be removed.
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
        public static final String LAYOUT_VERSION = "layout_version";
        public static final String EXPUNGE_VERSION = "expunge_version";
        public static final String ISSUE_VERSION = "issue_version";
    }

}
