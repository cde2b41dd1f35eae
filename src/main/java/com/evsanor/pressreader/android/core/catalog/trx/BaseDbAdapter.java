/*
 * Static query helpers shared by the catalog table adapters. Each one gets the database from
 * DatabaseHelper and returns a cursor, or null when there is no database or the query throws.
 * Callers own any cursor they get back and must close it.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.DatabaseHelper;

public abstract class BaseDbAdapter {

    private static final long MAX_EXECUTE_TIME = 100;

    /**
     * Builds SELECT COUNT(1) FROM table, adding WHERE selection when one is given; table name and
     * selection go in as text and only selectionArgs are bound. For example, bundles with
     * service_id=? and args {5} counts the rows of service 5. Returns 0 on any error, a null
     * cursor or no row, and closes the cursor in finally.
     */
    public static int getCount(String tableName, String selection, String[] selectionArgs) {
        int count = 0;

        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("SELECT COUNT(1) FROM ").append(tableName);
            if (!TextUtils.isEmpty(selection)) {
                where.append(" WHERE ").append(selection);
            }

            cursor = getRaw(where.toString(), selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Exceptions are logged and swallowed, so a null result means either no database or a failed
     * query.
     */
    public static Cursor getRaw(String sql, String[] selectionArgs) {
        Cursor queryResult = null;

        System.currentTimeMillis();

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                queryResult = db.rawQuery(sql, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return queryResult;
    }

    /**
     * Wraps SQLiteDatabase.query with no GROUP BY or HAVING; passing null columns selects all
     * columns.
     */
    protected static Cursor getEntities(String tableName, String[] columns, String selection,
                                        String[] selectionArgs, String orderBy) {

        Cursor queryResult = null;

        System.currentTimeMillis();

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                queryResult = db.query(tableName, columns, selection,
                        selectionArgs, null, null, orderBy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return queryResult;
    }
}
