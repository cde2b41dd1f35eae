/*
 * Stores per-issue page overlays in the "expunges" SQLite table: each row ties a library item id
 * and page number to a label with its orientation, font, border and fill colours, plus the
 * rectangles it covers, stored as JSON. insert writes a batch in one transaction, getExpunges
 * reads back every row for one item through BaseDbAdapter.getEntities, and delete removes all of
 * an item's rows. CREATE_TABLE and CREATE_INDEXES hold the schema SQL. Unlike PageDbAdapter,
 * insert does not clear an item's existing rows first, so inserting the same list twice stores
 * every row twice.
 */
package com.evsanor.pressreader.android.core.layout.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class ExpungeDbAdapter extends BaseDbAdapter {

	final public static String TABLE_NAME = "expunges";

	/**
	 * There is no primary key or unique constraint, so an item may have any number of rows,
	 * including exact duplicates.
	 */
	final public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ Columns.MY_LIBRARY_ITEM_ID + " INTEGER NOT NULL,"
			+ Columns.PAGE_NUMBER + " INTEGER NOT NULL,"
			+ Columns.LABEL + " TEXT NOT NULL,"
			+ Columns.LABEL_ORIENTATION + " INTEGER NOT NULL,"
			+ Columns.FONTNAME + " TEXT NOT NULL,"
			+ Columns.FONTSIZE + " INTEGER NOT NULL,"
			+ Columns.FONTCOLOR + " INTEGER NOT NULL,"
			+ Columns.BORDER_STYLE + " TEXT NOT NULL,"
			+ Columns.BORDER_THICKNESS + " TEXT NOT NULL,"
			+ Columns.BORDER_COLOR + " INTEGER NOT NULL,"
			+ Columns.FILL_COLOR + " INTEGER NOT NULL,"
			+ Columns.RECTS + " TEXT NOT NULL"
			+ ");";

	/**
	 * Both getExpunges and delete filter only on my_library_item_id, which is the column this
	 * index covers.
	 */
	final public static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_" + Columns.MY_LIBRARY_ITEM_ID + " ON " + TABLE_NAME + "(" + Columns.MY_LIBRARY_ITEM_ID + ");" };

	public static void insert(List<Expunge> expunges) {
		// One ContentValues object is reused for every row. It is cleared at the top of each pass
		// so no value carries over from the previous expunge.
		ContentValues values = new ContentValues();
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		// With no open database the call returns without writing anything and without reporting
		// it.
		if (db != null) {
			try {
				// All rows in the list commit together. If any exception is thrown,
				// setTransactionSuccessful is skipped and endTransaction rolls back every insert
				// made in this call. SQLiteDatabase.insert reports a constraint failure by
				// returning -1 rather than throwing, so such a row is skipped while the others
				// still commit.
				db.beginTransaction();
				for (Expunge expunge : expunges) {
					values.clear();
					values.put(Columns.MY_LIBRARY_ITEM_ID, expunge.getMyLibraryItemId());
					values.put(Columns.PAGE_NUMBER, expunge.getPageNumber());
					values.put(Columns.LABEL, expunge.getLabel());
					values.put(Columns.LABEL_ORIENTATION, expunge.getOrientation());
					values.put(Columns.FONTNAME, expunge.getFontName());
					values.put(Columns.FONTSIZE, expunge.getFontSize());
					values.put(Columns.FONTCOLOR, expunge.getFontColor());
					// Both enums are stored as their ordinal numbers, so reordering the enum
					// constants changes the meaning of rows already saved.
					values.put(Columns.BORDER_STYLE, expunge.getBorderStyle().ordinal());
					values.put(Columns.BORDER_THICKNESS, expunge.getBorderThickness().ordinal());
					values.put(Columns.BORDER_COLOR, expunge.getBorderColor());
					values.put(Columns.FILL_COLOR, expunge.getFillColor());
					// The rectangle list is serialized to a JSON string with Gson. Code that reads
					// the RECTS column must parse it back into the matching type.
					values.put(Columns.RECTS, new Gson().toJson(expunge.getRects()));
					db.insert(TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// endTransaction runs in finally, so the transaction is closed even when an insert
				// throws.
				db.endTransaction();
			}
		}
	}

	/**
	 * The item id is passed as a bound parameter. The cursor holds every column of every row for
	 * that item.
	 */
	public static Cursor getExpunges(MyLibraryItem myLibraryItem) {
		String where = Columns.MY_LIBRARY_ITEM_ID + " = ?";
		String[] whereParams = { String.valueOf(myLibraryItem.getId()) };
		return getEntities(TABLE_NAME, null, where, whereParams, null);
	}

	/**
	 * Removes every row for the item. An SQLiteException is printed and swallowed, so the caller
	 * gets no signal that the delete failed.
	 */
	public static void delete(MyLibraryItem myLibraryItem) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.delete(TABLE_NAME, Columns.MY_LIBRARY_ITEM_ID + " = " + myLibraryItem.getId(), null);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These column names are shared by the CREATE_TABLE SQL, insert, and the queries.
	 */
	public static final class Columns {
		final public static String MY_LIBRARY_ITEM_ID = "my_library_item_id";
		final public static String PAGE_NUMBER = "page_number";
		final public static String LABEL = "label";
		final public static String LABEL_ORIENTATION = "label_orientation";
		final public static String FONTNAME = "font_name";
		final public static String FONTSIZE = "font_size";
		final public static String FONTCOLOR = "font_color";
		final public static String BORDER_STYLE = "border_style";
		final public static String BORDER_THICKNESS = "border_thickness";
		final public static String BORDER_COLOR = "border_color";
		final public static String FILL_COLOR = "fill_color";
		final public static String RECTS = "rects";
	}
}
