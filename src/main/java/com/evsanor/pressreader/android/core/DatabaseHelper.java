/*
 * Owns the app's single SQLite database: a lazily created static helper opens it, builds the full
 * schema on a fresh install, migrates older schemas one version step at a time, and offers a full
 * row wipe and removal of rows orphaned from their service. create() must run before
 * getDatabase(), clearDatabase() or cleanupDatabase(); until then those return null or do nothing.
 * The open connection is cached in the one helper instance and reopened if it was closed. Table
 * definitions are written inline, while index statements come from the adapter classes'
 * CREATE_INDEXES arrays, so fresh installs and upgrades build the same indexes.
 */
package com.evsanor.pressreader.android.core;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.LatestDatesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclass of the platform open helper: its constructor passes the name and version, and the first
 * getWritableDatabase call decides whether onCreate, onUpgrade or onDowngrade runs.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Read in the static initializer, so GApp.sInstance and its configuration must already exist
	 * when this class is first loaded, or class loading fails.
	 */
	private static final String DB_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();
	/**
	 * Raising this number makes the platform call onUpgrade on existing installs with their stored
	 * version, so each raise needs a matching case in the upgrade switch and the same change in
	 * onCreate.
	 */
	private static final int DB_VERSION = 76;
	
	/**
	 * Connection cached after the first successful open; replaced when found null or closed.
	 */
	private SQLiteDatabase mDatabase;	
	/**
	 * Lock held around the open so that two threads that both see no usable connection run
	 * getWritableDatabase one after the other.
	 */
	private final Object mLocker = new Object();
	
	/**
	 * Process-wide instance set only by create(); the static entry points all go through it.
	 */
	static DatabaseHelper mHelper;
	
	
	public DatabaseHelper() {
		super(GApp.sInstance, DB_NAME, null, DB_VERSION);
	}	
	
	/**
	 * Returns null both before create() has run and when opening fails, so callers must check the
	 * result.
	 */
	public static SQLiteDatabase getDatabase() {
		return mHelper == null ? null : mHelper.internalGetDatabase();
	}
	
	/**
	 * Silently does nothing when create() has not been called.
	 */
	public static void clearDatabase() {
		if (mHelper != null) {
			mHelper.internalClearDatabase();
		}
	}
	
	/**
	 * Silently does nothing when create() has not been called.
	 */
	public static void cleanupDatabase() {
		if (mHelper != null) {
			mHelper.internalCleanupDatabase();
		}
	}
	
	/**
	 * Creating the helper does not open the file; the database is opened, created or upgraded on
	 * the first getDatabase call. Repeat calls keep the first instance.
	 */
	public static void create() {
		if (mHelper == null) { 
			mHelper = new DatabaseHelper();
		}
	}
	/**
	 * Runs only when no database file exists yet, or when called from onUpgrade after old tables
	 * were dropped. Creates every table at the newest schema, then the indexes, then the search
	 * store.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) throws SQLiteException {
		// Cleared before any table is built, so the new database is not followed by a check of the
		// old data directory.
		GApp.sInstance.getUserSettings().setCheckOldDataDir(false);
		// All table creations share one transaction, and the transaction is marked successful in
		// the finally block, so statements that ran are kept whether or not a later one threw.
		database.beginTransaction();
		try {			
			// Besides the table, this string carries a second statement that builds a unique index
			// on services.name.
			database.execSQL("CREATE TABLE services (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,client_name TEXT not null,url TEXT not null,application_url TEXT not null,user_name TEXT not null,activation_number TEXT not null,activation_type INTEGER not null,activation_id TEXT,online_view_url TEXT,logon_name TEXT,full_name TEXT,photo_url TEXT);CREATE UNIQUE INDEX idx_by_name ON services(name);");
			// Column list matches the sum of the my_library_items upgrade steps; a column added
			// here must also be added by a new upgrade case, or upgraded installs will lack it.
			database.execSQL("CREATE TABLE my_library_items (issue_id TEXT NOT NULL,title TEXT NOT NULL,pages_count INTEGER NOT NULL,enable_smart INTEGER NOT NULL,parent_name TEXT,country TEXT NOT NULL,language TEXT NOT NULL,state INTEGER NOT NULL,license_urls TEXT NOT NULL,current_page_number INTEGER NOT NULL,certificate TEXT,advice INTEGER,is_right_to_left INTEGER,message_id INTEGER NOT NULL,download_date TEXT,expiration_date TEXT,prevent_cleanup INTEGER,service_name TEXT NOT NULL,sound_disabled INTEGER,layout_version INTEGER,language_support INTEGER,is_opened INTEGER,is_smartflow_disabled INTEGER,is_bookmarks_restricted INTEGER,is_page_printing_disabled INTEGER,is_article_printing_disabled INTEGER,is_comments_disabled INTEGER,is_article_email_sharing_disabled INTEGER,is_diggit_disabled INTEGER,is_delicious_disabled INTEGER,is_facebook_disabled INTEGER,is_twitter_disabled INTEGER,is_livejournal_disabled INTEGER,is_wordpress_disabled INTEGER,is_evernote_disabled INTEGER,is_instapaper_disabled INTEGER,is_onenote_disabled INTEGER,is_translation_disabled INTEGER,is_copy_article_disabled INTEGER,is_vote_disabled INTEGER,enc_type INTEGER NOT NULL,is_tracked INTEGER,parent_cid TEXT,supplement_name TEXT,background_color TEXT,width INTEGER,height INTEGER,message_date INTEGER,expunge_version TEXT,sent_time INTEGER,mylibrary_type INTEGER,base_dir TEXT,schedule TEXT);");
			database.execSQL("CREATE TABLE pages (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,page_name TEXT NOT NULL,section_name TEXT NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,zoom_scales TEXT NOT NULL);");
			database.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");
			database.execSQL("CREATE TABLE subscriptions (id INTEGER PRIMARY KEY,service_name TEXT NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,country TEXT NOT NULL,language TEXT NOT NULL);");
			// Same definition as the one used by upgrade step 40, which drops and rebuilds this
			// table; the two copies must be kept identical.
			database.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER,title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER,language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER,radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid));");
			database.execSQL("CREATE TABLE bundles (service_id INTEGER NOT NULL,product_id TEXT NOT NULL,product_name TEXT NOT NULL,product_type INTEGER NOT NULL,issue_date_from TEXT NOT NULL,issue_date_to TEXT NOT NULL,is_flexible INTEGER NOT NULL,is_renewable INTEGER NOT NULL,is_renewable_in_appstore INTEGER NOT NULL,is_subscription INTEGER NOT NULL,bundle_start_date TEXT,issues_limit INTEGER NOT NULL,prepaid_issues_expired_after TEXT NOT NULL,itunes_product_id TEXT, currency TEXT, bundle_price TEXT, order_num INTEGER, CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,product_id));");
			database.execSQL("CREATE TABLE countries (service_id INTEGER NOT NULL,iso_code TEXT NOT NULL,name TEXT NOT NULL,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,iso_code));");
			database.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");
			database.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");
			database.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");
			database.execSQL("CREATE TABLE newspapers_to_bundles (service_id INTEGER NOT NULL,cid TEXT NOT NULL,bundle_id TEXT NOT NULL,price INTEGER NOT NULL,apply_to_sections INTEGER NOT NULL,is_exclude INTEGER NOT NULL,issue_date TEXT,issue_weekdays TEXT NOT NULL);");
			database.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);");
			database.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
			database.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");
			database.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
			database.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");	
			database.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");	
		} finally {			 	
			database.setTransactionSuccessful();  	
			database.endTransaction();
			
		}
		// Indexes are built after the tables commit, in their own transaction, so an index
		// statement naming a missing table cannot undo the tables.
		recreateAllIndexes(database);
		// Removes storage left over from an older layout once the database is new; the argument is
		// passed through unchanged.
		DataStorageHelper.cleanupOldStorageDir(10000L);
		// The search store is created through its own adapter, not with the statements above.
		GApp.sInstance.getSearchDbAdapter().create();		
	}

	/**
	 * Migrates by falling through the switch from the stored version up to the current one; the
	 * platform runs this inside its own transaction and records the new version only when the
	 * method returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLiteException {		
		// The log tag uses another class's name, so upgrade messages are filed under that class in
		// the log.
		Logger.sInstance.i(DataStorageHelper.class.getName(),
				"Updating database from version " + oldVersion + " to "
						+ newVersion);
		// Each step falls through to the next, applying all migrations up to the current version
		switch (oldVersion) {
			// Version 21 is the oldest one migrated in place; anything lower skips every case and
			// is rebuilt by the block after the switch.
			case 21:			
				db.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);");
				// Incrementing oldVersion tracks how far the fall-through got, which the check
				// after the switch reads; for example starting at 21 leaves it above 21, so the
				// destructive rebuild is skipped.
				oldVersion++;
			case 22:
				// Steps from 22 to 30 have no try block, so a failure here leaves onUpgrade by
				// exception, the platform transaction rolls back, and the upgrade is retried on
				// the next open.
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN advice INTEGER");
				oldVersion++;
			case 23:
				db.execSQL("ALTER TABLE newspapers ADD COLUMN supplement_name TEXT");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_free INTEGER");
				oldVersion++;
			case 24:
				db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_favorite INTEGER");
				oldVersion++;
			case 25:
				db.execSQL("ALTER TABLE newspapers ADD COLUMN parent_cid TEXT");
				oldVersion++;
			case 26:
				db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
				oldVersion++;
			case 27:
				// Versions 27 and 28 need no schema change; they only advance the counter.
				oldVersion++;
			case 28:
				oldVersion++;
			case 29:
				db.execSQL("ALTER TABLE services ADD COLUMN activation_id TEXT;");
				oldVersion++;
			case 30:
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_right_to_left INTEGER");
				oldVersion++;
			case 31:
				// From here most steps catch the error and go on, so a column or table that
				// already exists does not stop later steps; the platform transaction still commits
				// the steps that did succeed.
				try {
				// Both statements share one try, so if the first fails the second is skipped as
				// well.
				db.execSQL("ALTER TABLE newspapers ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN order_num INTEGER");
				} catch(SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 32:			
				try {					
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_id INTEGER");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 33:
				try {
					db.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 34:
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN download_date TEXT");
				oldVersion++;
			case 35:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN prevent_cleanup INTEGER");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 36:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN service_name TEXT");
				} catch (SQLException e) {e.printStackTrace();}				
				oldVersion++;
			case 37:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN is_language_supported INTEGER");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN language_support INTEGER");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN layout_version INTEGER");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN sound_disabled INTEGER");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 38:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_opened INTEGER");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 39:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN expiration_date TEXT");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 40:																				
				try {	
					// Dropping and rebuilding newspapers discards its rows and yields the newest
					// column set, which is why later steps that add columns to newspapers hit
					// columns that already exist and land in their catch blocks.
					db.execSQL("DROP TABLE IF EXISTS newspapers");
					db.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER,title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER,language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER,radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid));");
				} catch (SQLException e) {e.printStackTrace();}
				oldVersion++;
			case 41:
				try {					
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_smartflow_disabled INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 42:
				{
					// Adds sixteen INTEGER flag columns to my_library_items with one template;
					// since they share one try, the first that fails, for instance because it
					// already exists, skips the rest.
					String alter = "ALTER TABLE %s ADD COLUMN %s INTEGER";
					String table = "my_library_items";
					try {
						db.execSQL(String.format(alter, table, "is_bookmarks_restricted"));
						db.execSQL(String.format(alter, table, "is_page_printing_disabled"));
						db.execSQL(String.format(alter, table, "is_article_printing_disabled"));
						db.execSQL(String.format(alter, table, "is_comments_disabled"));
						db.execSQL(String.format(alter, table, "is_article_email_sharing_disabled"));
						db.execSQL(String.format(alter, table, "is_diggit_disabled"));
						db.execSQL(String.format(alter, table, "is_delicious_disabled"));
						db.execSQL(String.format(alter, table, "is_facebook_disabled"));
						db.execSQL(String.format(alter, table, "is_twitter_disabled"));
						db.execSQL(String.format(alter, table, "is_livejournal_disabled"));
						db.execSQL(String.format(alter, table, "is_wordpress_disabled"));
						db.execSQL(String.format(alter, table, "is_evernote_disabled"));
						db.execSQL(String.format(alter, table, "is_instapaper_disabled"));
						db.execSQL(String.format(alter, table, "is_translation_disabled"));
						db.execSQL(String.format(alter, table, "is_copy_article_disabled"));
						db.execSQL(String.format(alter, table, "is_vote_disabled"));
					} catch (SQLException e) {e.printStackTrace();}				
					oldVersion++;
				}
			// The search store lives behind its own adapter; here it is created and then filled
			// from existing data, so this step may take longer than the schema-only steps.
			case 43:
				try {					
					GApp.sInstance.getSearchDbAdapter().create();
					GApp.sInstance.getSearchDbAdapter().fillSearchInfo();
				} catch (SQLException e) {e.printStackTrace();}				
				oldVersion++;
			case 44:
				try {					
					db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
				} catch (SQLException e) {e.printStackTrace();}				
				oldVersion++;
			case 45:
				try {
					// The default of 2 fills enc_type for rows already stored, because onCreate
					// declares the column NOT NULL and readers may expect a value.
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN enc_type INTEGER DEFAULT 2");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 46:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN date_latest INTEGER");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN date_activated INTEGER");
				} catch (SQLiteException e) { e.printStackTrace(); }
				oldVersion++;
			case 47:
				try {					
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");	
				} catch (SQLiteException e) {e.printStackTrace();}							
				oldVersion++;
			case 48:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 49:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 50:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN width INTEGER");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN height INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}			
				oldVersion++;
			// Adds again columns that steps 47 through 50 already added; on a database that ran
			// those steps the first statement fails and the catch skips the rest of this block.
			case 51:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");
					
					db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}	
			// Version 52 has no own step and shares the step for 53.
			case 52:
			case 53:
				try {
					// Rebuilding my_library_recent_orders discards its stored rows.
					db.execSQL("DROP TABLE IF EXISTS my_library_recent_orders");
					db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
				} catch (SQLiteException e) {e.printStackTrace();}	
				oldVersion++;
				
			case 54:
				try {					
					// Categories and the newspaper-to-category links are rebuilt together, so both
					// start empty after this step and no link row refers to a dropped category.
					db.execSQL("DROP TABLE IF EXISTS categories");
					db.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");	
					db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
					db.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");					
				} catch (SQLiteException e) {e.printStackTrace();}	
				oldVersion++;
			case 55:
				// Runs without a catch, so a failure here aborts the whole upgrade and rolls it
				// back.
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_date INTEGER");
				oldVersion++;
			case 56:
				try {
					db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
					db.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");	
				} catch (SQLiteException e) {e.printStackTrace();}	
				oldVersion++;
			case 57:
				// Every index from every adapter is built here, with each failure caught on its
				// own, so indexes that already exist do not stop the rest.
				recreateAllIndexes(db);
				oldVersion++;
			case 58:
				try {					
					db.execSQL("ALTER TABLE services ADD COLUMN online_view_url TEXT");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 59:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN expunge_version TEXT");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 60:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN expunge_version TEXT");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN layout_version INTEGER");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN radio_disabled INTEGER");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN issue_version INTEGER");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 61:
				try {
					db.execSQL("ALTER TABLE services ADD COLUMN logon_name TEXT");
					db.execSQL("ALTER TABLE services ADD COLUMN full_name TEXT");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 62:
				try {
					db.execSQL("ALTER TABLE services ADD COLUMN photo_url TEXT");					
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 63:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_featured INTEGER");
					// Creates the index for the new column in the same try, so it is skipped if
					// the column could not be added.
					db.execSQL("CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured)");					
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 64:
				try {
					db.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");					
					// Only the first statement in the adapter's index list is run here; the rest
					// come from recreateAllIndexes on fresh installs.
					db.execSQL(ExpungeDbAdapter.CREATE_INDEXES[0]);					
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 65:
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN featured_order_num INTEGER");										
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 66:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_onenote_disabled INTEGER");
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 67:
				try {					
					// Kept in its own try so a failed index does not stop newspapers_latest_date
					// from being created below.
					db.execSQL(RecentItemsDbAdapter.CREATE_INDEXES[0]);					
				}catch (SQLiteException e) {e.printStackTrace();}
				try {					
					db.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");					
					db.execSQL(LatestDatesDbAdapter.CREATE_INDEXES[0]);					
				}catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 68:
				try {
					// The empty-string defaults fill currency and bundle_price for rows already
					// stored in bundles.
					db.execSQL("ALTER TABLE bundles ADD COLUMN currency TEXT DEFAULT ''");
					db.execSQL("ALTER TABLE bundles ADD COLUMN bundle_price TEXT DEFAULT ''");
					db.execSQL("ALTER TABLE bundles ADD COLUMN order_num INTEGER");
				}catch (SQLiteException e) {e.printStackTrace();}
				// Split into separate try blocks so that, for example, an existing is_tracked
				// column does not stop the regional_parent columns from being added.
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_tracked INTEGER");
				} catch (SQLException e) {e.printStackTrace();}
				try {
					db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_cid TEXT DEFAULT ''");
					db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_name TEXT DEFAULT ''");
				} catch (SQLException e) {e.printStackTrace();}
				try {
					// Adds width and height again; where step 50 already added them, this try
					// simply fails and is caught.
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN width INTEGER");
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN height INTEGER");
				}catch (SQLException e) { e.printStackTrace(); }
				oldVersion++;
			case 69:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN sent_time INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 70:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN mylibrary_type INTEGER");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 71:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN base_dir TEXT");
				} catch (SQLiteException e) {e.printStackTrace();}
				oldVersion++;
			case 72:
				try {
					db.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");
				}catch (SQLException e) { e.printStackTrace(); }
				oldVersion++;
			case 73:
				// No catch here: reading_map_sta is dropped and rebuilt empty, and a failure
				// aborts the upgrade.
				db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
				db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");	
				oldVersion++;
			case 74:
				try {
					db.execSQL("ALTER TABLE my_library_items ADD COLUMN schedule TEXT");
				}catch (SQLiteException e) {e.printStackTrace();}	
				oldVersion++;
			case 75:
				// Clears the stored push id as the last step; no schema change is made for this
				// version.
				GApp.sInstance.getUserSettings().setPushId(null);
			// Versions below 21 land here, skip every step, and keep their value so the check
			// below rebuilds them.
			default: 
				break;
		}
		// True only for a start below 21, since starting at 21 or above raises the value past it;
		// for example a stored version of 20 drops the listed tables and rebuilds everything
		// through onCreate.
		if (oldVersion <= 21){
			Log.w(DataStorageHelper.class.getName(),
					"Updating database from version " + oldVersion + " to "
							+ newVersion + " which will destroy all old data");
			
			db.execSQL("DROP TABLE IF EXISTS services");
			db.execSQL("DROP TABLE IF EXISTS my_library_items");
			db.execSQL("DROP TABLE IF EXISTS pages");
			db.execSQL("DROP TABLE IF EXISTS expunges");
			db.execSQL("DROP TABLE IF EXISTS subscriptions");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_bundles");
			db.execSQL("DROP TABLE IF EXISTS countries");
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS bundles");
			db.execSQL("DROP TABLE IF EXISTS newspapers");		
			db.execSQL("DROP TABLE IF EXISTS newspaper_radio");
			db.execSQL("DROP TABLE IF EXISTS reading_map_sta");	
			// onCreate builds every table at the newest schema and also recreates the indexes and
			// search store.
			onCreate(db);
		}		
	}

	/**
	 * Gathers index statements from the adapters in a fixed order and runs each one on its own
	 * inside a single transaction; a failing statement is caught and printed so the rest still
	 * run, and the transaction is marked successful in the finally block.
	 */
	private void recreateAllIndexes(SQLiteDatabase database) {
		ArrayList<String> createIndexes = new ArrayList<String>();		
		Collections.addAll(createIndexes, NewspaperDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, ReadingMapDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, NewspapersToBundlesDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, NewspapersToCategoriesDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, NewspapersToCountriesDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, PageDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, ExpungeDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, MyLibraryStatsDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, CategoryDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, CountryDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, RecentItemsDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, LatestDatesDbAdapter.CREATE_INDEXES);
		Collections.addAll(createIndexes, NewspaperGroupDbAdapter.CREATE_INDEXES);
		
		database.beginTransaction();
		try {
			for(String index : createIndexes) {
				try {
					database.execSQL(index);
				}catch (SQLiteException e) { e.printStackTrace(); }			
			}
		} finally {			
			database.setTransactionSuccessful();  	
			database.endTransaction();		
		}	
	}		
	
	/**
	 * Overriding this replaces the platform default, which throws on a downgrade; here the newer
	 * schema and its data are left as they are and the event is only logged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.sInstance.e("DataStorageHelper", String.format("onDowngrade invoked.  OldVersion=%s newVersion=%s", oldVersion, newVersion));
	}
	
	/**
	 * The null or closed test runs outside the lock, and the lock only wraps the open itself;
	 * getWritableDatabase is what triggers onCreate or onUpgrade on first use.
	 */
	private SQLiteDatabase internalGetDatabase() {
		if (mDatabase == null || !mDatabase.isOpen() ) {
			synchronized(mLocker) {
				try {
					mDatabase = getWritableDatabase();
				} catch (SQLiteException e) {
					// An open failure is printed and turned into a null result rather than thrown,
					// leaving mDatabase unchanged.
					e.printStackTrace();
					return null;
				}
			}
		}
		return mDatabase;
	}
		
	/**
	 * Deletes every row of the listed tables but keeps their schema; the search store is cleared
	 * through its adapter in the middle of the sequence. Any exception stops the remaining deletes
	 * and is only printed.
	 */
	private void internalClearDatabase() {
		SQLiteDatabase database = internalGetDatabase();
		if (database != null) {
			try {
				database.delete("services", null, null);
				database.delete("my_library_items", null, null);
				database.delete("pages", null, null);
				database.delete("expunges", null, null);
				database.delete("subscriptions", null, null);
				database.delete("newspapers_to_countries", null, null);
				database.delete("newspapers", null, null);
				database.delete("newspapers_to_categories", null, null);
				database.delete("newspapers_to_bundles", null, null);
				database.delete("countries", null, null);
				database.delete("categories", null, null);
				database.delete("bundles", null, null);
				database.delete("newspaper_radio", null, null);
				GApp.sInstance.getSearchDbAdapter().clear();
				database.delete("reading_map_sta", null, null);
				database.delete("newspaper_group", null, null);
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Removes rows whose service id matches no id in services, for example with services holding
	 * ids 1 and 3, a newspapers row with service_id 2 is deleted. Deletion follows the listed
	 * order, and the first failing statement stops the rest.
	 */
	public void internalCleanupDatabase() {
		SQLiteDatabase database = internalGetDatabase();
		if (database != null) {
			try {		
				// Each statement compares against a subquery on services.id; when services is
				// empty, every row in these tables is deleted.
				database.execSQL("delete from categories where service_id not in (select id from services )");
				database.execSQL("delete from newspapers_to_countries where newspaper_service_id not in (select id from services )");
				database.execSQL("delete from newspapers_to_categories where newspaper_service_id not in (select id from services )");
				database.execSQL("delete from newspapers_to_bundles where service_id not in (select id from services )");
				database.execSQL("delete from newspaper_radio where service_id not in (select id from services )");
				database.execSQL("delete from newspapers where service_id not in (select id from services )");
				database.execSQL("delete from bundles where service_id not in (select id from services )");
				database.execSQL("delete from countries where service_id not in (select id from services )");
				database.execSQL("delete from my_library_recent_orders where service_id not in (select id from services )");
				database.execSQL("delete from newspapers_latest_date where service_id not in (select id from services )");
				database.execSQL("delete from newspaper_group where service_id not in (select id from services )");
				
			} catch (Exception e) {e.printStackTrace();}
		}
	}		
}
