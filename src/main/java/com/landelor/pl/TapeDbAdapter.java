/*
 * Wraps one SQLite table, requests, in tape.db, holding URLs with an autoincrement id and a
 * completed flag. A caller constructs it, calls open, then uses the insert, update, delete and
 * query methods on the held database, and close releases it through the helper. The nested helper
 * creates the table on first use and drops and recreates it when the version changes. Rows are
 * matched by _id only.
 */
package com.landelor.pl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TapeDbAdapter {
    public static final String KEY_ID = "_id";
    public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";
    /**
     * Column indexes follow the projection order in getAllRequests and getRequest: _id, url,
     * completed.
     */
    public static final int ID_COLUMN = 0;

    public static final String KEY_URL = "url";
    public static final String URL_OPTIONS = "TEXT NOT NULL";
    public static final int URL_COLUMN = 1;

    public static final String KEY_COMPLETED = "completed";
    public static final String COMPLETED_OPTIONS = "INTEGER DEFAULT 0";
    public static final int COMPLETED_COLUMN = 2;
       
    /**
     * Values meant for the completed column; a new row gets 0, COMPLETED_NEW, from the column
     * default.
     */
    public static final int COMPLETED_NEW = 0;
    public static final int COMPLETED_INPROGRESS = 1;
    public static final int COMPLETED_DONE = 2;

    private static final String LOG_TAG = "TapeDbAdapter";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS requests";
    /**
     * Column names here must match the KEY_ constants used in the queries and in ContentValues.
     */
    private static final String DB_CREATE_TABLE =
        "CREATE TABLE requests( "
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "url TEXT NOT NULL, "
        + "completed INTEGER DEFAULT 0);";
    private static final String DB_NAME = "tape.db";
    private static final String DB_TABLE = "requests";
    /**
     * Raising this makes onUpgrade drop every stored request.
     */
    private static final int DB_VERSION = 1;
    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    
    /**
     * Plain holder for one row as read by getRequest and written by updateRequest.
     */
    public static class UrlRequest {
        public long id;
        public String url;
        public int completed;
        public UrlRequest(long id, String url, int completed) {
          this.id = id;
          this.url = url;
          this.completed = completed;
        }
    }    
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_TABLE);
            Log.d(LOG_TAG, "Database creating...");
            Log.d(LOG_TAG, "Table " + DB_TABLE + " ver." + DB_VERSION + " created");
        }
             
        @Override
        public void onUpgrade (SQLiteDatabase db,  int oldVersion,  int newVersion) {
            db.execSQL(DROP_TABLE);
            Log.d(LOG_TAG, "Database updating...");
            Log.d(LOG_TAG, "Table " + DB_TABLE + " updated from ver." + oldVersion + " to ver." + newVersion);
            Log.d(LOG_TAG, "All data is lost.");
            // Create a new one.
            onCreate(db);
        }
    }
 
    public TapeDbAdapter(Context context) {
        this.context = context;
    }
 
    public TapeDbAdapter open() {
        // open must run before any other method; db stays null until it does.
        dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
        try {
            // If a writable database cannot be opened, a read-only one is used, and writes then
            // fail.
            db = dbHelper.getWritableDatabase();
        } catch (SQLException ex) {
            db = dbHelper.getReadableDatabase();
        }
        return this;
    }
 
    public void close() {
        // Closing the helper closes the database it opened; db keeps its reference.
        dbHelper.close();
    }
    
    // CREATE
    public long insertRequest(String url) {
        // Only url is set, so completed takes its default 0.
        ContentValues new_request = new ContentValues();
        new_request.put(KEY_URL, url);
        return db.insert(DB_TABLE, null, new_request);
    }
    
    // UPDATE
    public boolean updateRequest(UrlRequest request) {
        return updateRequest(request.id, request.url, request.completed);
    }
     
    public boolean updateRequest(long id, String url, int completed) {
        // The id is a long, so the where clause is a plain number such as _id=5.
        String where = KEY_ID + "=" + id;
        ContentValues updateRequestValues = new ContentValues();
        updateRequestValues.put(KEY_URL, url);
        updateRequestValues.put(KEY_COMPLETED, completed);
        // True when at least one row changed; both url and completed are overwritten.
        return db.update(DB_TABLE, updateRequestValues, where, null) > 0;
    }
     
    // DELETE
    public boolean deleteRequest(long id) {
        String where = KEY_ID + "=" + id;
        // True when a row was removed; false when no row had that id.
        return db.delete(DB_TABLE, where, null) > 0; 
    }
     
    // RETRIEVE
    public Cursor getAllRequests() {
        String[] columns = { KEY_ID, KEY_URL, KEY_COMPLETED };
        return db.query(DB_TABLE, columns, null, null, null, null, null);
    }
    
    public TapeDbAdapter.UrlRequest getRequest(long id) {
        String[] columns = {KEY_ID,KEY_URL,KEY_COMPLETED};
        String where = KEY_ID + "=" + id;
        // Returns at most one row, since _id is the primary key.
        Cursor c = db.query(DB_TABLE, columns, where, null, null, null, null);
        TapeDbAdapter.UrlRequest request = null;
        // Row layout: 0 id, 1 url, 2 completed.
        if (c != null && c.moveToFirst()) {
            String url = c.getString(URL_COLUMN);
            int completed = c.getInt(COMPLETED_COLUMN);
            request = new TapeDbAdapter.UrlRequest(id, url, completed);
        }
        if (c != null) {
            // The cursor is closed on both the found and the not-found path; only the copied
            // values leave this method.
            c.close();
        }
        return request;
    }    
}
