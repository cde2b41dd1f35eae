/*
 * Persists page layout data for a library item in the "pages" table: page number, name, section,
 * pixel width and height taken from the page's rect, and a zoom-scales string. insert replaces an
 * item's pages in one transaction by deleting the old rows before adding the new ones. getPages
 * returns a cursor over one item's rows, and delete clears them outside any batch. Columns holds
 * the column names shared by the schema SQL and every query.
 */
package com.evsanor.pressreader.android.core.layout.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public class PageDbAdapter extends BaseDbAdapter {

	final public static String TABLE_NAME = "pages";

	/**
	 * There is no key or unique constraint. The delete step in insert is the only thing that stops
	 * an item's pages from accumulating.
	 */
	final public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ Columns.MY_LIBRARY_ITEM_ID + " INTEGER NOT NULL,"
			+ Columns.PAGE_NUMBER + " INTEGER NOT NULL,"
			+ Columns.PAGE_NAME + " TEXT NOT NULL,"
			+ Columns.SECTION_NAME + " TEXT NOT NULL,"
			+ Columns.WIDTH + " INTEGER NOT NULL,"
			+ Columns.HEIGHT + " INTEGER NOT NULL,"
			+ Columns.ZOOM_SCALES + " TEXT NOT NULL"
			+ ");";

	final public static String[] CREATE_INDEXES = {
			"CREATE INDEX " + TABLE_NAME + "_idx_by_" + Columns.MY_LIBRARY_ITEM_ID + " ON " + TABLE_NAME + "(" + Columns.MY_LIBRARY_ITEM_ID + ");" };

	public static void insert(List<Page> pages) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				db.beginTransaction();
				// The item id is taken from the first page only, so the list is expected to belong
				// to a single item. For example, a list for item 7 first deletes every item-7 row
				// and then inserts the new pages. Pages from any other item in the same list would
				// be added without their old rows being cleared. An empty list deletes nothing and
				// inserts nothing.
				if (!pages.isEmpty()) {
					MyLibraryItem item = pages.get(0).getIssue().getMyLibraryItem();
					String where = Columns.MY_LIBRARY_ITEM_ID + "=?";
					String[] whereArgs = { String.valueOf(item.getId()) };
					// The delete runs inside the same transaction as the inserts. If an insert
					// throws, the old pages are restored on rollback instead of being lost.
					db.delete(TABLE_NAME, where, whereArgs);
				}

				for (Page page : pages) {
					values.clear();
					values.put(Columns.MY_LIBRARY_ITEM_ID, page.getIssue().getMyLibraryItem().getId());
					values.put(Columns.PAGE_NUMBER, page.getNumber());
					values.put(Columns.PAGE_NAME, page.getName());
					values.put(Columns.SECTION_NAME, page.getSection());
					// Width and height are the dimensions of the page's rect.
					values.put(Columns.WIDTH, page.getRect().width);
					values.put(Columns.HEIGHT, page.getRect().height);
					// Zoom scales are stored in the string form the Page object produces, so
					// whatever reads this column must parse that same format.
					values.put(Columns.ZOOM_SCALES, page.getZoomScalesString());

					db.insert(TABLE_NAME, null, values);
				}
				// The transaction is committed only when every step above completes without
				// throwing. An exception skips this line and endTransaction discards the delete
				// and all inserts.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	public static Cursor getPages(MyLibraryItem myLibraryItem) {
		// The first projection entry carries the DISTINCT keyword together with page_number,
		// followed by all columns. The item id is bound as a parameter, and PAGE_NUMBER is passed
		// as the final getEntities argument.
		String[] columns = { "DISTINCT " + Columns.PAGE_NUMBER, "*" };
		String where = Columns.MY_LIBRARY_ITEM_ID + " = ?";
		String[] whereParams = { String.valueOf(myLibraryItem.getId()) };
		return getEntities(TABLE_NAME, columns, where, whereParams, Columns.PAGE_NUMBER);
	}

	public static void delete(MyLibraryItem myLibraryItem) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null) {
			try {
				// Removes every page row for the item. An SQLiteException is printed and
				// swallowed.
				db.delete(TABLE_NAME, Columns.MY_LIBRARY_ITEM_ID + " = " + myLibraryItem.getId(), null);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	public static final class Columns {
		final public static String MY_LIBRARY_ITEM_ID = "my_library_item_id";
		final public static String PAGE_NUMBER = "page_number";
		final public static String PAGE_NAME = "page_name";
		final public static String SECTION_NAME = "section_name";
		final public static String WIDTH = "width";
		final public static String HEIGHT = "height";
		final public static String ZOOM_SCALES = "zoom_scales";
	}
}
