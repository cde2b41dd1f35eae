/*
 * Stores service account records in the services table: name, client, URLs, user and activation
 * data, and profile fields. insert replaces any row with the same name and returns the new row id.
 * getServices returns every row. update and delete address a row by the service's id through
 * ROWID. insert and update write the same twelve fields.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

public final class ServiceDbAdapter extends BaseDbAdapter {
	public static final class Columns {
		/**
		 * An INTEGER PRIMARY KEY column is SQLite's alias for ROWID, which is why update and
		 * delete can filter on ROWID with the service id.
		 */
		public static final String ID                 		= "id";
		public static final String NAME                 	= "name";
		public static final String CLIENT_NAME           	= "client_name";
		public static final String URL                 		= "url";
		public static final String APPLICATION_URL          = "application_url";
		public static final String USER_NAME                = "user_name";	
		public static final String ACTIVATION_NUMBER        = "activation_number";
		public static final String ACTIVATION_TYPE          = "activation_type";
		public static final String ACTIVATION_ID            = "activation_id";
		public static final String ONLINE_VIEW_URL          = "online_view_url";
		public static final String LOGON_NAME            	= "logon_name";
		public static final String FULL_NAME            	= "full_name";
		public static final String PROFILE_PHOTO_URL        = "photo_url";
	}

	public static final String TABLE_NAME 					= "services";	

	/**
	 * Name, client name, both URLs, user name, activation number and activation type are NOT NULL,
	 * and the rest may be null. The string also declares a unique index on name.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME 
			                                + " (" 
			                                + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," 
			                                + Columns.NAME + " TEXT not null" + "," 
			                                + Columns.CLIENT_NAME + " TEXT not null" + ","
			                                + Columns.URL + " TEXT not null" + ","
			                                + Columns.APPLICATION_URL + " TEXT not null" + ","
			                                + Columns.USER_NAME + " TEXT not null" + ","
			                                + Columns.ACTIVATION_NUMBER + " TEXT not null"+ ","
			                                + Columns.ACTIVATION_TYPE + " INTEGER not null" + ","
			                                + Columns.ACTIVATION_ID + " TEXT" + ","
			                                + Columns.ONLINE_VIEW_URL + " TEXT" + ","
			                                + Columns.LOGON_NAME + " TEXT" + ","
			                                + Columns.FULL_NAME + " TEXT" + ","
			                                + Columns.PROFILE_PHOTO_URL + " TEXT"
			                                + ");" 
			                                + "CREATE UNIQUE INDEX idx_by_name ON " + TABLE_NAME + "(" + Columns.NAME + ");";


	public static Cursor getServices() {
		return getEntities(TABLE_NAME, null, null, null, null);
	}

	public static long insert(Service item) {
		ContentValues cv = new ContentValues();
		cv.put(Columns.NAME,                item.getName());
		cv.put(Columns.CLIENT_NAME,         item.getClientName());
		cv.put(Columns.URL,                 item.getUrl());
		cv.put(Columns.APPLICATION_URL,     item.getApplicationUrl());
		cv.put(Columns.USER_NAME,           item.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER,   item.getActivationNumber());
		// Registered users are stored as 1 in the activation type column, all others as 0.
		cv.put(Columns.ACTIVATION_TYPE,     (item.isRegisteredUser() ? 1 : 0));
		cv.put(Columns.ACTIVATION_ID,       item.getActivationId());
		cv.put(Columns.ONLINE_VIEW_URL,     item.getOnlineViewUrl());
		cv.put(Columns.LOGON_NAME,          item.getLogonName());
		cv.put(Columns.FULL_NAME,          	item.getUserFullName());
		cv.put(Columns.PROFILE_PHOTO_URL,   item.getProfilePhotoUrl());
		
		// Stays -1 when the delete or insert throws; SQLiteDatabase.insert also returns -1 when it
		// rejects the row.
		long id = -1;
		try {
			// replace any existing service with the same name
			SQLiteDatabase db = DatabaseHelper.getDatabase(); 
			// Delete-then-insert keeps one row per name, but the saved service gets a new id each
			// time, different from any id held for the old row. The two steps share no
			// transaction, so if the insert fails the old row is already gone.
			db.delete(TABLE_NAME, Columns.NAME + "=?", new String[] {item.getName()}); 
			id = DatabaseHelper.getDatabase().insert(TABLE_NAME, null, cv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}

	/**
	 * Deletes by ROWID, which equals the id column. A null database does nothing, and errors are
	 * printed.
	 */
	public static void delete(Service service) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(); 
		if (db != null) {
			try {
				db.delete(TABLE_NAME, "ROWID=?", new String[] { String.valueOf(service.getId()) });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
	}

	/**
	 * Overwrites every stored field, including name, of the row whose ROWID equals the service id.
	 */
	public static boolean update(Service service) {
		ContentValues cv = new ContentValues();
		
		cv.put(Columns.NAME,                service.getName());
		cv.put(Columns.CLIENT_NAME,         service.getClientName());
		cv.put(Columns.URL,                 service.getUrl());
		cv.put(Columns.APPLICATION_URL,     service.getApplicationUrl());
		cv.put(Columns.USER_NAME,           service.getUserName());
		cv.put(Columns.ACTIVATION_NUMBER,   service.getActivationNumber());
		cv.put(Columns.ACTIVATION_TYPE,     (service.isRegisteredUser() ? 1 : 0));
		cv.put(Columns.ACTIVATION_ID,       service.getActivationId());
		cv.put(Columns.ONLINE_VIEW_URL,     service.getOnlineViewUrl());
		cv.put(Columns.LOGON_NAME,          service.getLogonName());
		cv.put(Columns.FULL_NAME,          	service.getUserFullName());
		cv.put(Columns.PROFILE_PHOTO_URL,   service.getProfilePhotoUrl());

		// Stays false if the update throws.
		boolean ret = false;
		try {
			ret = (DatabaseHelper.getDatabase().update(TABLE_NAME, cv, "ROWID = ?", new String[] { String.valueOf(service.getId()) }) != -1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}
}
