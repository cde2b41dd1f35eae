package com.evsanor.pressreader.android.core.analytics.readingmap.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

/**
 * Reading-map statistics waiting for a network connection; each row holds the entity type and its
 * serialized frames.
 */
public class ReadingMapDbAdapter extends BaseDbAdapter {

    private static final String TAG = "ReadingMapDbAdapter";

    public static final String TABLE_NAME = "reading_map_sta";

    public static final class Columns {
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
    }

    /**
     * No key or unique constraint, so the same message inserted twice is kept as two rows.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
                Columns.TYPE + " INTEGER NOT NULL" +
                "," + Columns.MESSAGE + " TEXT NOT NULL" +
            ");";

    /**
     * The table is only ever read and cleared as a whole, so it has no indexes.
     */
    public static final String[] CREATE_INDEXES = new String[0];

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ReadingMapDbAdapter() {

    }

    /**
     * Every stored row; the caller must close the cursor, which is null when the database cannot
     * be read.
     */
    public static Cursor getData() {
        return getEntities(TABLE_NAME, new String[]{Columns.TYPE, Columns.MESSAGE}, null, null, null);
    }

    /**
     * Nothing is stored when the database is unavailable, and failures are logged rather than
     * thrown, so the caller cannot tell whether the row was kept.
     */
    public static void insert(int type, String message) {
        ContentValues data = new ContentValues();
        data.put(Columns.TYPE, type);
        data.put(Columns.MESSAGE, message);

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.insert(TABLE_NAME, null, data);
            } catch (SQLiteException e) {
                Logger.sInstance.e(TAG, "Inserting reading map statistics into DB failed", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every stored row.
     */
    public static void delete() {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                // A null where clause removes all rows of the table.
                db.delete(TABLE_NAME, null, null);
            } catch (SQLiteException e) {
                Logger.sInstance.e(TAG, "Deleting reading map statistics from DB failed", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
