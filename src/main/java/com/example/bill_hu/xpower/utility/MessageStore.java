/*
 * Each instance owns one SQLiteOpenHelper. open() fetches the writable database that the count,
 * query, insert and delete calls share, and close() shuts the helper along with that database.
 * Callers therefore open, work and close, as PushMessageService does for each pushed event.
 */
package com.example.bill_hu.xpower.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The pushed events, kept in one SQLite table: _id, _MSG (the message), _TIME (unix seconds),
 * _VALUE (the event code) and _UUID (the device dsn). open() must come before any other call.
 */
public class MessageStore {

    private final String table;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public MessageStore(Context context, String databaseName, final String table) {
        this.table = table;
        // The version is fixed at 1, so onCreate runs only when the file does not exist yet, and
        // onUpgrade is never reached.
        helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The table name is joined into the SQL text, so it must be a plain identifier.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_MSG TEXT, _TIME INTEGER, _VALUE TEXT, _UUID TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(database, table);
    }

    /**
     * Every row, oldest first.
     */
    public Cursor queryAll() {
        return database.query(table, null, null, null, null, null, "_id");
    }

    public long insert(String message, long time, String value, String uuid) {
        ContentValues values = new ContentValues();
        values.put("_MSG", message);
        values.put("_TIME", time);
        values.put("_VALUE", value);
        values.put("_UUID", uuid);
        // Returns the new row's _id, or -1 when the insert fails.
        return database.insert(table, null, values);
    }

    public void delete(long id) {
        database.delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void close() {
        // Any call after this needs open() again first.
        helper.close();
    }
}
