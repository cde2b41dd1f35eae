/*
 * Maps library items to rows of the my_library_items SQLite table through static helpers.
 * createInsertUpdateValues is the one place that turns an item into column values, and both insert
 * and the full update use it; the narrower updates write one or two columns. The table declares no
 * key, so every update and delete selects its row by SQLite's implicit ROWID, which getItems
 * returns as its first column. Write methods other than updateSize and updatePreventCleanup check
 * that DatabaseHelper returned a database and log or print SQL errors instead of throwing.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyLibraryItemDbAdapter extends BaseDbAdapter {

	private static final String TAG = MyLibraryItemDbAdapter.class.getSimpleName();
	
	public static final String TABLE_NAME = "my_library_items";
	
	/**
	 * Download and expiration dates are stored as TEXT in this pattern, so the time of day is
	 * dropped. Locale.US keeps the digits ASCII whatever the device locale.
	 */
	public static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	/**
	 * Constant names and column strings differ in places: IS_LANGUAGE_SUPPORTED is
	 * "language_support", TYPE is "mylibrary_type" and ENCRYPTION_TYPE is "enc_type". SQL and
	 * cursor lookups must use the string values.
	 */
	public static final class Columns {
		public static final String ISSUE_ID = "issue_id";
		public static final String TITLE = "title";
		public static final String PAGES_COUNT = "pages_count";
		public static final String ENABLE_SMART = "enable_smart";
		public static final String PARENT_NAME = "parent_name";
		public static final String COUNTRY = "country";
		public static final String LANGUAGE = "language";
		public static final String STATE = "state";
		public static final String LICENSE_URLS = "license_urls";
		public static final String CURRENT_PAGE_NUMBER = "current_page_number";
		public static final String CERTIFICATE = "certificate";
		public static final String ADVICE = "advice";
		public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";
		public static final String MESSAGE_ID = "message_id";
		public static final String DOWNLOAD_DATE = "download_date";
		public static final String EXPIRATION_DATE = "expiration_date";
		public static final String PREVENT_CLEANUP = "prevent_cleanup";
		public static final String SERVICE_NAME = "service_name";
		public static final String SOUND_DISABLED = "sound_disabled";
		public static final String LAYOUT_VERSION = "layout_version";
		public static final String IS_LANGUAGE_SUPPORTED = "language_support";
		public static final String IS_OPENED = "is_opened";
		public static final String IS_SMARTFLOW_DISABLED = "is_smartflow_disabled";
		public static final String IS_BOOKMARKS_RESTRICTED = "is_bookmarks_restricted";
		public static final String IS_PAGE_PRINTING_DISABLED = "is_page_printing_disabled";
		public static final String IS_ARTICLE_PRINTING_DISABLED = "is_article_printing_disabled";
		public static final String IS_COMMENTS_DISABLED = "is_comments_disabled";
		public static final String IS_ARTICLE_EMAIL_SHARING_DISABLED = "is_article_email_sharing_disabled";
		public static final String IS_DIGGIT_DISABLED = "is_diggit_disabled";
		public static final String IS_DELICIOUS_DISABLED = "is_delicious_disabled";
		public static final String IS_FACEBOOK_DISABLED = "is_facebook_disabled";
		public static final String IS_TWITTER_DISABLED = "is_twitter_disabled";
		public static final String IS_LIVEJOURNAL_DISABLED = "is_livejournal_disabled";
		public static final String IS_WORDPRESS_DISABLED = "is_wordpress_disabled";
		public static final String IS_EVERNOTE_DISABLED = "is_evernote_disabled";
		public static final String IS_INSTAPAPER_DISABLED = "is_instapaper_disabled";
		public static final String IS_ONENOTE_DISABLED = "is_onenote_disabled";
		public static final String IS_TRANSLATION_DISABLED = "is_translation_disabled";
		public static final String IS_COPY_ARTICLE_DISABLED = "is_copy_article_disabled";
		public static final String IS_VOTE_DISABLED = "is_vote_disabled";
		public static final String ENCRYPTION_TYPE = "enc_type";
		public static final String IS_TRACKED = "is_tracked";
		public static final String PARENT_CID = "parent_cid";
		public static final String SUPPLEMENT_NAME = "supplement_name";
		public static final String BACKGROUND_COLOR = "background_color";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String MESSAGE_DATE = "message_date";
		public static final String EXPUNGE_VERSION = "expunge_version";
		public static final String SENT_TIME = "sent_time";
		public static final String TYPE = "mylibrary_type";
		public static final String BASE_DIR = "base_dir";
		public static final String SCHEDULE = "schedule";
	}
	
	/**
	 * No PRIMARY KEY is declared, so rows are addressed by SQLite's implicit ROWID. The twelve NOT
	 * NULL columns must get values on insert or the row is rejected. A new column also needs a
	 * Columns entry and a put in createInsertUpdateValues before anything is written to it.
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ Columns.ISSUE_ID + " TEXT NOT NULL,"
			+ Columns.TITLE + " TEXT NOT NULL,"
			+ Columns.PAGES_COUNT + " INTEGER NOT NULL,"
			+ Columns.ENABLE_SMART + " INTEGER NOT NULL,"
			+ Columns.PARENT_NAME + " TEXT,"
			+ Columns.COUNTRY + " TEXT NOT NULL,"
			+ Columns.LANGUAGE + " TEXT NOT NULL,"
			+ Columns.STATE + " INTEGER NOT NULL,"
			+ Columns.LICENSE_URLS + " TEXT NOT NULL,"
			+ Columns.CURRENT_PAGE_NUMBER + " INTEGER NOT NULL,"
			+ Columns.CERTIFICATE + " TEXT,"
			+ Columns.ADVICE + " INTEGER,"
			+ Columns.IS_RIGHT_TO_LEFT + " INTEGER,"
			+ Columns.MESSAGE_ID + " INTEGER NOT NULL,"
			+ Columns.DOWNLOAD_DATE + " TEXT,"
			+ Columns.EXPIRATION_DATE + " TEXT,"
			+ Columns.PREVENT_CLEANUP + " INTEGER,"
			+ Columns.SERVICE_NAME + " TEXT NOT NULL,"
			+ Columns.SOUND_DISABLED + " INTEGER,"
			+ Columns.LAYOUT_VERSION + " INTEGER,"
			+ Columns.IS_LANGUAGE_SUPPORTED + " INTEGER,"
			+ Columns.IS_OPENED + " INTEGER,"
			+ Columns.IS_SMARTFLOW_DISABLED + " INTEGER,"
			+ Columns.IS_BOOKMARKS_RESTRICTED + " INTEGER,"
			+ Columns.IS_PAGE_PRINTING_DISABLED + " INTEGER,"
			+ Columns.IS_ARTICLE_PRINTING_DISABLED + " INTEGER,"
			+ Columns.IS_COMMENTS_DISABLED + " INTEGER,"
			+ Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED + " INTEGER,"
			+ Columns.IS_DIGGIT_DISABLED + " INTEGER,"
			+ Columns.IS_DELICIOUS_DISABLED + " INTEGER,"
			+ Columns.IS_FACEBOOK_DISABLED + " INTEGER,"
			+ Columns.IS_TWITTER_DISABLED + " INTEGER,"
			+ Columns.IS_LIVEJOURNAL_DISABLED + " INTEGER,"
			+ Columns.IS_WORDPRESS_DISABLED + " INTEGER,"
			+ Columns.IS_EVERNOTE_DISABLED + " INTEGER,"
			+ Columns.IS_INSTAPAPER_DISABLED + " INTEGER,"
			+ Columns.IS_ONENOTE_DISABLED + " INTEGER,"
			+ Columns.IS_TRANSLATION_DISABLED + " INTEGER,"
			+ Columns.IS_COPY_ARTICLE_DISABLED + " INTEGER,"
			+ Columns.IS_VOTE_DISABLED + " INTEGER,"
			+ Columns.ENCRYPTION_TYPE + " INTEGER NOT NULL,"
			+ Columns.IS_TRACKED + " INTEGER,"
			+ Columns.PARENT_CID + " TEXT,"
			+ Columns.SUPPLEMENT_NAME + " TEXT,"
			+ Columns.BACKGROUND_COLOR + " TEXT,"
			+ Columns.WIDTH + " INTEGER,"
			+ Columns.HEIGHT + " INTEGER,"
			+ Columns.MESSAGE_DATE + " INTEGER,"
			+ Columns.EXPUNGE_VERSION + " TEXT,"
			+ Columns.SENT_TIME + " INTEGER,"
			+ Columns.TYPE + " INTEGER,"
			+ Columns.BASE_DIR + " TEXT,"
			+ Columns.SCHEDULE + " TEXT"
			+ ");";
	
	/**
	 * Selecting "ROWID" before "*" makes the row id cursor column 0, followed by every table
	 * column in declaration order. This id is the value that delete and the update methods match
	 * against.
	 */
	public static Cursor getItems() {
		return getEntities(TABLE_NAME, new String[] { "ROWID", "*" }, null, null, null);
	}
	
	/**
	 * Returns the new row's ROWID, or -1 when no database is available or the insert fails.
	 * SQLiteDatabase.insert reports errors such as a NULL in a NOT NULL column by returning -1
	 * rather than throwing.
	 */
	public static long insert(MyLibraryItem item) {
		long id = -1;
		ContentValues cv = createInsertUpdateValues(item);
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				id = db.insert(TABLE_NAME, null, cv);
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Inserting my library item into DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return id;
	}
	
	/**
	 * Fills every column except ROWID from the item, storing booleans as 1 or 0. Because a full
	 * update reuses this method, the date defaults below are applied again on each update.
	 */
	private static ContentValues createInsertUpdateValues(MyLibraryItem item) {
		ContentValues cv = new ContentValues();
		
		cv.put(Columns.ISSUE_ID, item.getIssueId());
		cv.put(Columns.TITLE, item.getTitle());
		cv.put(Columns.PAGES_COUNT, item.getPagesCount());
		cv.put(Columns.ENABLE_SMART, item.getEnableSmart());
		cv.put(Columns.PARENT_NAME, item.getParentName());
		cv.put(Columns.COUNTRY, item.getCountry());
		cv.put(Columns.LANGUAGE, item.getLanguage());
		cv.put(Columns.STATE, item.getState());
		cv.put(Columns.LICENSE_URLS, item.getLicenseUrlsString());
		cv.put(Columns.CURRENT_PAGE_NUMBER, item.getCurrentPageNumber());
		cv.put(Columns.CERTIFICATE, item.getCertificateString());
		cv.put(Columns.ADVICE, item.isAdvice() ? 1 : 0);
		cv.put(Columns.IS_RIGHT_TO_LEFT, item.isRightToLeft() ? 1 : 0);
		cv.put(Columns.MESSAGE_ID, item.getMessageId());
		// A null download date becomes the current day, so each full update of an item without one
		// moves the stored date to the day of that update. A null expiration date is replaced by a
		// fixed fallback date.
		cv.put(Columns.DOWNLOAD_DATE, sFormat.format(item.getDownloadDate() != null ? item.getDownloadDate() : new Date()));
		cv.put(Columns.EXPIRATION_DATE, sFormat.format(item.getExpirationDate() != null ? item.getExpirationDate() : new Date(2100, 1, 1)));
		cv.put(Columns.PREVENT_CLEANUP, item.isPreventCleanup() ? 1 : 0);
		cv.put(Columns.SERVICE_NAME, item.getServiceName());
		cv.put(Columns.SOUND_DISABLED, item.getSoundDisabled());
		cv.put(Columns.LAYOUT_VERSION, item.getLayoutVersion());
		cv.put(Columns.IS_LANGUAGE_SUPPORTED, item.getIsLanguageSupported());
		cv.put(Columns.IS_OPENED, item.isOpened() ? 1 : 0);
		cv.put(Columns.IS_SMARTFLOW_DISABLED, item.isSmartFlowDisabled() ? 1 : 0);
		cv.put(Columns.IS_BOOKMARKS_RESTRICTED, item.isBookmarksRestricted() ? 1 : 0);
		cv.put(Columns.IS_PAGE_PRINTING_DISABLED, item.isPagePrintingDisabled() ? 1 : 0);
		cv.put(Columns.IS_ARTICLE_PRINTING_DISABLED, item.isArticlePrintingDisabled() ? 1 : 0);
		cv.put(Columns.IS_COMMENTS_DISABLED, item.isCommentsDisabled() ? 1 : 0);
		cv.put(Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED, item.isArticleEmailSharingDisabled() ? 1 : 0);
		cv.put(Columns.IS_DIGGIT_DISABLED, item.isDiggitDisabled() ? 1 : 0);
		cv.put(Columns.IS_DELICIOUS_DISABLED, item.isDeliciousDisabled() ? 1 : 0);
		cv.put(Columns.IS_FACEBOOK_DISABLED, item.isFacebookDisabled() ? 1 : 0);
		cv.put(Columns.IS_TWITTER_DISABLED, item.isTwitterDisabled() ? 1 : 0);
		cv.put(Columns.IS_LIVEJOURNAL_DISABLED, item.isLivejournalDisabled() ? 1 : 0);
		cv.put(Columns.IS_WORDPRESS_DISABLED, item.isWordpressDisabled() ? 1 : 0);
		cv.put(Columns.IS_EVERNOTE_DISABLED, item.isEvernoteDisabled() ? 1 : 0);
		cv.put(Columns.IS_INSTAPAPER_DISABLED, item.isInstapaperDisabled() ? 1 : 0);
		cv.put(Columns.IS_ONENOTE_DISABLED, item.isOneNoteDisabled() ? 1 : 0);
		cv.put(Columns.IS_TRANSLATION_DISABLED, item.isTranslationDisabled() ? 1 : 0);
		cv.put(Columns.IS_COPY_ARTICLE_DISABLED, item.isCopyArticleDisabled() ? 1 : 0);
		cv.put(Columns.IS_VOTE_DISABLED, item.isVoteDisabled() ? 1 : 0);
		cv.put(Columns.ENCRYPTION_TYPE, item.EncryptionType);
		cv.put(Columns.IS_TRACKED, item.isTracked() ? 1 : 0);
		cv.put(Columns.PARENT_CID, item.getParentCid());
		cv.put(Columns.SUPPLEMENT_NAME, item.getSupplementName());
		cv.put(Columns.BACKGROUND_COLOR, item.getBackgroundColor());
		cv.put(Columns.WIDTH, item.getWidth());
		cv.put(Columns.HEIGHT, item.getHeight());
		cv.put(Columns.MESSAGE_DATE, item.getMessageDate()); 
		cv.put(Columns.EXPUNGE_VERSION, item.getExpungeVersion());
		cv.put(Columns.SENT_TIME, item.getSentTime());
		// The type is stored as its enum ordinal, so reordering or inserting enum constants
		// changes what existing rows decode to; a null type stays NULL.
		cv.put(Columns.TYPE, item.getType() == null ? null : item.getType().ordinal());
		cv.put(Columns.SCHEDULE, item.getSchedule());
		
		File baseDir = item.getBaseDir();
		// Stored as an absolute path string; a null base directory leaves the column NULL.
		cv.put(Columns.BASE_DIR, baseDir == null ? null : baseDir.getAbsolutePath());
		
		return cv;
	}
	
	/**
	 * Removes the row whose ROWID equals item.getId(). An id that matches no row deletes nothing
	 * and raises no error.
	 */
	public static void delete(MyLibraryItem item) {
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.delete(TABLE_NAME, "ROWID = " + item.getId(), null);
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Deleting my library item with id = " + item.getId() + " from DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes only the state column of the row with ROWID itemId. Returns false when no database is
	 * available or the update throws, and true otherwise.
	 */
	public static boolean updateState(long itemId, int newState) {
		boolean res = false;
		ContentValues cv = new ContentValues();
		cv.put(Columns.STATE, newState);
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				if (db.update(TABLE_NAME, cv, "ROWID = " + itemId, null) != -1)
					res = true;
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Updating my library item with id = " + itemId + " in DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	/**
	 * Same pattern as updateState, applied to the current page column. The page number is stored
	 * as given, with no range check.
	 */
	public static boolean updateCurrentPage(long itemId, int newPageNumber) {
		boolean res = false;
		ContentValues cv = new ContentValues();
		cv.put(Columns.CURRENT_PAGE_NUMBER, newPageNumber);
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				if (db.update(TABLE_NAME, cv, "ROWID = " + itemId, null) != -1)
					res = true;
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Updating my library item with id = " + itemId + " in DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	/**
	 * Returns nothing, so callers cannot tell whether the write happened; errors are only logged.
	 */
	public static void updateDownloadDate(MyLibraryItem item) {
		ContentValues cv = new ContentValues();
		// As in insert, a missing download date is stored as today.
		cv.put(Columns.DOWNLOAD_DATE, sFormat.format(item.getDownloadDate() != null ? item.getDownloadDate() : new Date()));
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.update(TABLE_NAME, cv, "ROWID = " + item.getId(), null);
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Updating my library item with id = " + item.getId() + " in DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the other updates, this one skips the null-database check. A missing database
	 * surfaces as an exception that the Throwable catch swallows, giving false.
	 */
	public static boolean updateSize(MyLibraryItem item) {
		boolean res = false;
		ContentValues cv = new ContentValues();
		cv.put(Columns.WIDTH, item.getWidth());
		cv.put(Columns.HEIGHT, item.getHeight());
		try {
			if (DatabaseHelper.getDatabase().update(TABLE_NAME, cv, "ROWID = " + item.getId(), null) != -1)
				res = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Updates fields of my library item. Corresponding item id must be set.
	 * 
	 * @param item MyLibraryItem that needs to be updated
	 * @return True if everything succeeded, false otherwise
	 */
	public static boolean update(MyLibraryItem item) {
		boolean res = false;
		// Rewrites every column from the item's current fields, so any value the item lacks
		// replaces what the row held. A null in a NOT NULL column makes the update throw, which is
		// logged and returns false.
		ContentValues cv = createInsertUpdateValues(item);
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				if (db.update(TABLE_NAME, cv, "ROWID = " + item.getId(), null) != -1)
					res = true;
			} catch (SQLiteException e) {
				Logger.sInstance.e(TAG, "Updating my library item with id = " + item.getId() + " in DB failed", e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	
	/**
	 * Writes each item's prevent-cleanup flag inside one transaction. Either every row changes,
	 * or, if any update throws, endTransaction rolls all of them back and the exception reaches
	 * the caller. An empty list touches nothing, and items must not be null.
	 */
	public static void updatePreventCleanup(List<MyLibraryItem> items) {
		
		if (items.isEmpty() == false) {
			SQLiteDatabase db = DatabaseHelper.getDatabase();
			db.beginTransaction();
			// One ContentValues is reused; each put replaces its single key, so no value carries
			// over from one item to the next.
			ContentValues cv = new ContentValues();
			try {
				for (MyLibraryItem item : items) {
					cv.put(Columns.PREVENT_CLEANUP, item.isPreventCleanup() ? 1 : 0);
					DatabaseHelper.getDatabase().update(TABLE_NAME, cv, "ROWID = " + item.getId(), null);
				}
				// Marked successful only after the loop completes. endTransaction in the finally
				// block then commits, or rolls back if an update threw before this line.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
}
