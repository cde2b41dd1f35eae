/*
 * Keeps subscriptions in the subscriptions table, one row per subscription. Each row holds the
 * owning service's name, cid, title, country and language. Rows are read all at once or by cid
 * within one service. They are inserted singly or as a batch in one transaction, and deleted by id
 * or by service name.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;

import java.util.List;

public class SubscriptionDbAdapter extends BaseDbAdapter {
	public static final class Columns {
		public static final String ID          = "id";
		public static final String SERVICE_NAME = "service_name";
		public static final String CID          = "cid";
		public static final String TITLE        = "title";
		public static final String COUNTRY      = "country";
		public static final String LANGUAGE     = "language";
	}

	public static final String TABLE_NAME                 = "subscriptions";	
	/**
	 * The id is an INTEGER PRIMARY KEY supplied by the caller, not generated, so inserting an id
	 * that already exists is rejected; every other column is NOT NULL.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + Columns.ID + " INTEGER PRIMARY KEY," + Columns.SERVICE_NAME + " TEXT NOT NULL," + Columns.CID + " TEXT NOT NULL," + Columns.TITLE
			+ " TEXT NOT NULL," + Columns.COUNTRY + " TEXT NOT NULL," + Columns.LANGUAGE + " TEXT NOT NULL" + ");";

	public static Cursor getSubscriptions() {
		return getEntities(TABLE_NAME, null, null, null, null);
	}

	/**
	 * Returns true only when a row id comes back; a null database, a constraint failure or an
	 * exception all give false.
	 */
	public static boolean insert(Subscription subscription) {
		boolean result = false;
		ContentValues cv = new ContentValues();
		cv.put(Columns.ID,           subscription.getId());
		cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
		cv.put(Columns.CID,          subscription.getCid());
		cv.put(Columns.TITLE,        subscription.getTitle());
		cv.put(Columns.COUNTRY,      subscription.getCountry());
		cv.put(Columns.LANGUAGE,     subscription.getLanguage());
		SQLiteDatabase db = DatabaseHelper.getDatabase(); 
		if (db != null) {
			try {
				long id  = db.insert(TABLE_NAME, null, cv);
				result = (id != -1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	public static void insert(List<Subscription> subscriptions) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {	
				// All rows go in one transaction. db.insert skips a row that breaks a constraint
				// without throwing, while an exception skips setTransactionSuccessful, so
				// endTransaction rolls back the whole batch.
				db.beginTransaction();
				insert(db, subscriptions);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Uses the caller's database so it can join a transaction already open; it begins none itself
	 * and ignores each insert's result.
	 */
	public static void insert(SQLiteDatabase db, List<Subscription> subscriptions) {
		ContentValues cv = new ContentValues();
		for (Subscription subscription: subscriptions) {
			// One ContentValues is reused and cleared for each row, so no field carries over from
			// the previous subscription.
			cv.clear();
			cv.put(Columns.ID,           subscription.getId());
			cv.put(Columns.SERVICE_NAME, subscription.getServiceName());
			cv.put(Columns.CID,          subscription.getCid());
			cv.put(Columns.TITLE,        subscription.getTitle());
			cv.put(Columns.COUNTRY,      subscription.getCountry());
			cv.put(Columns.LANGUAGE,     subscription.getLanguage());
			db.insert(TABLE_NAME, null, cv);
		}
	}

	public static void delete(Subscription value) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		try {
			// The numeric id goes straight into the where clause instead of a bound argument; a
			// null database ends in the catch and is printed.
			db.delete(TABLE_NAME, Columns.ID + " = " + value.getId(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the caller's database and catches nothing, so it can run inside the caller's
	 * transaction and any failure propagates.
	 */
	public static void deleteByService(SQLiteDatabase db, Service service) {
		db.delete(TABLE_NAME, Columns.SERVICE_NAME + "=?", new String[] {service.getName()}); 
	}

	public static Cursor getByCid(String cid, Service service) {
		// Returns null instead of a cursor when service is null, so callers check before use.
		return service != null ? getEntities(TABLE_NAME, null, Columns.CID + "=?" + " AND " + Columns.SERVICE_NAME + "=?", new String[] { cid, service.getName() }, null) : null;
	}

}
