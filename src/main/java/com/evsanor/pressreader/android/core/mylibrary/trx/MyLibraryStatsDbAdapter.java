/*
 * Records when each issue was first opened, in the my_library_stats table, and tracks whether that
 * open has been reported yet. insert adds a row only when getItemOpenDate finds none for the
 * issue, and starts it with reported = 0. markReported then sets the flag to 1, and deleteReported
 * removes only flagged rows, so an unreported open is never deleted. getReportedItems and
 * getUnreportedItems split the rows by that flag. Open times are stored as text in the "yyyy-MM-dd
 * HH:mm" pattern, so writing and reading must use the same pattern.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLibraryStatsDbAdapter extends BaseDbAdapter {

    private static final String TAG = "MyLibraryStatsDbAdapter";
    
    public static final class Columns {
        public static final String ISSUE_ID = "issue_id";
        public static final String OPEN_TIME = "open_time";
        public static final String REPORTED = "reported";
    }
    
    /**
     * Rows carry no primary key of their own, so every lookup, update and delete matches on
     * issue_id, which the single index below covers.
     */
    public static final String TABLE_NAME = "my_library_stats";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
                Columns.ISSUE_ID + " TEXT NOT NULL" +
                "," + Columns.OPEN_TIME + " TEXT NOT NULL" +
                "," + Columns.REPORTED + " INTEGER NOT NULL" +
            ");";
    
    public static final String[] CREATE_INDEXES = new String[]{
        "CREATE INDEX " + TABLE_NAME + "_idx_by_" + Columns.ISSUE_ID +
            " ON " +
                TABLE_NAME +
                "(" +
                    Columns.ISSUE_ID +
                ")" +
            ";"
    };    
    
    /**
     * Every member is static, so the adapter is never instantiated.
     */
    private MyLibraryStatsDbAdapter(){
        
    }
    
    /**
     * Returns issue_id and open_time, in that column order, for rows already flagged as reported;
     * the caller must close the returned cursor, as getItemOpenDate does with its own.
     */
    public static Cursor getReportedItems() {
        String[] cols = new String[]{
                Columns.ISSUE_ID,
                Columns.OPEN_TIME
        };
        String where = Columns.REPORTED + "=" + "1";        
        return getEntities(TABLE_NAME, cols, where, null, null);
    }
    
    /**
     * Same columns and order as getReportedItems, but for rows still waiting to be reported
     * (reported = 0).
     */
    public static Cursor getUnreportedItems() {
        String[] cols = new String[]{
                Columns.ISSUE_ID,
                Columns.OPEN_TIME
        };
        String where = Columns.REPORTED + "=" + "0";        
        return getEntities(TABLE_NAME, cols, where, null, null);
    }    
    
    /**
     * Returns null when there is no row, when the cursor is null, or when any exception is thrown,
     * including a parse failure; insert treats null as "no row yet".
     */
    public static Date getItemOpenDate(String issueId) {
        Date result = null;
        Cursor c = null;
        try {
            String[] cols = new String[]{
                   Columns.OPEN_TIME
            };
            // The issue id is bound as a selection argument rather than concatenated into the SQL.
            String where = Columns.ISSUE_ID + "=" + "?";
            String[] values = new String[]{
                        issueId
            };
            c = getEntities(TABLE_NAME, cols, where, values, null);
            
            if(c == null) {
                return result;
            }
            
            if(c.getCount() == 0) {
                return result;
            }
            
            // Only the first matching row is read, even if several exist.
            if(c.moveToNext()) {
                String strDate = c.getString(0);
                // Parsing uses the same pattern insert writes with, so the result is accurate only
                // to the minute (an open at 14:07:59 comes back as 14:07:00).
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                result = dateFormat.parse(strDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return result;
    }    
    
    /**
     * Returns the new row id, or -1 when a row for the issue already exists, when no database is
     * available or when the insert fails; a later open of the same issue therefore keeps the first
     * open time.
     */
    public static long insert(String issueId, Date openDate) {
        long rowId = -1;
        
        Date stats = getItemOpenDate(issueId);
        if(stats == null) {
            ContentValues data = new ContentValues();
            data.put(Columns.ISSUE_ID, issueId);
            data.put(Columns.OPEN_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(openDate));
            // New rows always start unreported, so getUnreportedItems picks them up.
            data.put(Columns.REPORTED, 0);
            
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db != null) {
                try {
                    rowId = db.insert(TABLE_NAME, null, data);
                }
                catch (SQLiteException e) {
                    Logger.sInstance.e(TAG, "Inserting statistics for issue "+ issueId + " into DB failed", e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowId;
    }
    
    /**
     * The extra reported = 1 condition keeps an issue's row while it has not yet been reported.
     */
    public static void deleteReported(String issueId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                String where = Columns.ISSUE_ID + "=" + "?" + " AND " + 
                                Columns.REPORTED + "=" + "1"; 
                db.delete(TABLE_NAME, where, new String[]{issueId});                    
            }
            catch (SQLiteException e) {
                Logger.sInstance.e(TAG, "Deleting statistics for issue "+ issueId + " from DB failed", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets reported = 1 on every row with this issue id; the result is false when no database is
     * available or an exception is caught.
     */
    public static boolean markReported(String issueId) {
        boolean res  = false;
        ContentValues data = new ContentValues();
        data.put(Columns.REPORTED, 1);
        
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                String where = Columns.ISSUE_ID + "=" + "?"; 
                res = db.update(TABLE_NAME, data, where, new String[]{issueId}) != -1;                    
            }
            catch (SQLiteException e) {
                Logger.sInstance.e(TAG, "Updating statistics for issue "+ issueId + " in DB failed", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    

}
