/*
 * Stores NewspaperGroup objects in one table, keeping the cids list as a JSON text column. insert
 * writes one group through the shared database from DatabaseHelper. load turns a cursor over that
 * table back into groups, and deleteAll clears a service's rows on a database the caller passes
 * in.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class NewspaperGroupDbAdapter extends BaseDbAdapter {

    public final static class Columns {
        public final static String SERVICE_ID = "service_id";
        public final static String MIN_ITEMS = "min_items";
        public final static String NAME = "name";

        /**
         * Holds the cids list serialized by Gson, for example ["a","b"].
         */
        public final static String CIDS = "cids";
    }

    public static final String TABLE_NAME = "newspaper_group";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            Columns.SERVICE_ID + " INTEGER, " +
            Columns.NAME + " TEXT, " +
            Columns.MIN_ITEMS + " INTEGER, " +
            Columns.CIDS + " TEXT" +
            ")";

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX " + TABLE_NAME + "_idx_by_service_id" + " ON " + TABLE_NAME + "(" + Columns.SERVICE_ID + ");",
            "CREATE INDEX " + TABLE_NAME + "_idx_by_name" + " ON " + TABLE_NAME + "(" + Columns.NAME + ");",
    };

    public static void deleteAll(SQLiteDatabase db, long serviceId) {
        // serviceId is a long, so concatenating it into the WHERE clause yields a plain number,
        // such as service_id=7.
        db.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId , null);
    }

    public void insert(NewspaperGroup item){
        ContentValues values = new ContentValues();
        values.put(Columns.SERVICE_ID, item.serviceId);
        values.put(Columns.MIN_ITEMS, item.minItems);
        values.put(Columns.NAME, item.name);
        // A new Gson instance serializes the list on each call; an empty list is stored as [].
        values.put(Columns.CIDS, new Gson().toJson(item.cids));
        DatabaseHelper.getDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Reads every remaining row of the cursor and always closes it, even if reading throws; a null
     * cursor gives an empty list. Rows whose cids text is null, empty, the JSON null or an empty
     * array such as [] are skipped, so every returned group has at least one cid.
     */
    public List<NewspaperGroup> load(Cursor c){
        List<NewspaperGroup> items = new ArrayList<NewspaperGroup>();
        if (c != null){
            try {
                // Columns are looked up by name, so the cursor must include all four columns.
                final int indexServiceId = c.getColumnIndex(Columns.SERVICE_ID);
                final int indexMinIndex = c.getColumnIndex(Columns.MIN_ITEMS);
                final int indexName = c.getColumnIndex(Columns.NAME);
                final int indexData = c.getColumnIndex(Columns.CIDS);
                while (c.moveToNext()){
                    NewspaperGroup item = new NewspaperGroup();
                    item.serviceId = c.getLong(indexServiceId);
                    item.minItems = c.getInt(indexMinIndex);
                    item.name = c.getString(indexName);
                    String value = c.getString(indexData);
                    if (!TextUtils.isEmpty(value)){
                        // Parsing into the raw List class gives a list of whatever Gson builds
                        // from the JSON values, which is strings for a string array.
                        item.cids = new Gson().fromJson(value, List.class);
                        if (item.cids == null || item.cids.isEmpty())
                            continue;
                    } else {
                        continue;
                    }
                    items.add(item);
                }
            } finally {
                c.close();
            }
        }
        return items;
    }
}
