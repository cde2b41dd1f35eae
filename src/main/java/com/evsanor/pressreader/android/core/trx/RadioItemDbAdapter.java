/*
 * Stores a per-issue reading position in the newspaper_radio table, keyed by a service id plus an
 * issue id. getData reads the rows for one pair. insert adds a row. update rewrites the current
 * article, current section and opened-articles text of the matching rows. insert does not look for
 * an existing row, so calling it twice for one pair leaves two rows, and update then rewrites
 * both.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

public class RadioItemDbAdapter extends BaseDbAdapter {
	
	public static final class Columns {
		public static final String SERVICE_ID				= "service_id";
		public static final String ISSUE_ID					= "issue_id";
		public static final String CURRENT_ARTICLE			= "current_article";
		public static final String CURRENT_SECTION			= "current_section";
		public static final String OPENED_ARTICLES  		= "opened_articles";

	}
	
	public static final String TABLE_NAME 					= "newspaper_radio";	
	/**
	 * Service id, issue id, current article and current section are NOT NULL, so SQLite rejects an
	 * item with a null value in any of them.
	 */
	public static final String CREATE_TABLE                 = "CREATE TABLE " + TABLE_NAME + 
													            " (" +
													            Columns.SERVICE_ID +  " INT NOT NULL," +
													            Columns.ISSUE_ID +  " TEXT NOT NULL," +		
													            Columns.CURRENT_ARTICLE +  " TEXT NOT NULL," +
													            Columns.CURRENT_SECTION +  " TEXT NOT NULL," +
													            Columns.OPENED_ARTICLES +  " TEXT" +
													            ");";
	
	public static Cursor getData(long serviceId, RadioItem item) {
		// Selection arguments are bound as strings, so the service id is converted with
		// String.valueOf.
		return getEntities(TABLE_NAME, null, Columns.SERVICE_ID + "=? AND " + Columns.ISSUE_ID + "=?", new String[] {String.valueOf(serviceId), item.getIssueId() }, null);
	}
	
	public static void insert(long serviceId, RadioItem item) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.SERVICE_ID,       serviceId);
		cv.put(Columns.ISSUE_ID,       	 item.getIssueId());
		cv.put(Columns.CURRENT_ARTICLE,  item.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION,  item.mCurrentSection);
		// Opened articles are stored as the toString text of mLicenseOpenedArticles, and reading
		// them back depends on that format.
		cv.put(Columns.OPENED_ARTICLES,  item.mLicenseOpenedArticles.toString());

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		// A null database skips the write without notice, and exceptions are printed, not thrown.
		if (db != null) {
			try {
				db.insert(TABLE_NAME, null, cv);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void update(long serviceId,  RadioItem item) {
		// The key columns are left out, so an update never moves a row to another service or
		// issue.
		ContentValues cv = new ContentValues();
		
		cv.put(Columns.CURRENT_ARTICLE,  item.mCurrentArticle);
		cv.put(Columns.CURRENT_SECTION,  item.mCurrentSection);
		cv.put(Columns.OPENED_ARTICLES,  item.mLicenseOpenedArticles.toString());

		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				// Rewrites every row matching the pair; when none match, nothing is written.
				db.update(TABLE_NAME, cv, Columns.SERVICE_ID + "=? AND " + Columns.ISSUE_ID + "=?", new String[] {String.valueOf(serviceId), item.getIssueId() });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
