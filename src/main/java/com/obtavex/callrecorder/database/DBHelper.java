/*
 * Names the database file, its two tables and the column names that DBHandler imports statically,
 * and creates or rebuilds the tables when SQLiteOpenHelper calls back. The call record table holds
 * one row per recording under an id that SQLite assigns. The white list table holds one row per
 * phone number, together with a timestamp.
 */
package com.obtavex.callrecorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

    // database version
    private static final int DB_VERSION = 1;

    // database name
    private static final String DB_NAME = "call_recorder.db";

    // Table name
    public static final String TBL_CALL_RECORD = "tbl_rec";

    public static final String TBL_WHITE_LIST = "tbl_white_list";

    // row id
    public static final String ROW_ID = "_id";

    // Row name
    public static final String ROW_CALL_NAME = "call_name";

    // Row number
    public static final String ROW_CALL_NUMBER = "call_number";

    // Row duration in seconds
    public static final String ROW_CALL_SECONDS = "seconds";

    // Row filesize
    public static final String ROW_CALL_FILE_SIZE = "file_size";

    // Row time stamp
    public static final String ROW_CALL_TIMESTAMP = "timestamp";

    // Row incoming/away
    public static final String ROW_INCOMING_CALL = "incoming_call";

    // Row favorite
    public static final String ROW_FAVORITE = "favorite";

    // Row notes
    public static final String ROW_NOTE = "note";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes DBHandler reads, 1 for name through 8 for
        // note, so adding or moving a column shifts all of them; file_size and timestamp are REAL,
        // while DBHandler writes and reads them as longs.
        String CREATE_TABLE_CALL_RECORD = "CREATE TABLE "+TBL_CALL_RECORD+" ("
                + ROW_ID +" INTEGER PRIMARY KEY, "
                +ROW_CALL_NAME + " TEXT NOT NULL, "
                +ROW_CALL_NUMBER + " TEXT NOT NULL, "
                +ROW_CALL_SECONDS + " INTEGER NOT NULL, "
                +ROW_CALL_FILE_SIZE + " REAL NOT NULL, "
                +ROW_CALL_TIMESTAMP + " REAL NOT NULL, "
                +ROW_INCOMING_CALL + " INTEGER NOT NULL, "
                +ROW_FAVORITE + " INTEGER NOT NULL, "
                +ROW_NOTE +" TEXT)";

        // The number is the primary key, so each number appears at most once; DBHandler reads it
        // at index 0 and the timestamp at index 1.
        String CREATE_TABLE_WHITE_LIST = "CREATE TABLE "+TBL_WHITE_LIST+" ("
                +ROW_CALL_NUMBER + " TEXT PRIMARY KEY, "
                +ROW_CALL_TIMESTAMP + " REAL NOT NULL)";

        db.execSQL(CREATE_TABLE_CALL_RECORD);
        db.execSQL(CREATE_TABLE_WHITE_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising DB_VERSION runs this, which drops every recorded call row and every exclusion,
        // so that onCreate can make both tables again.
        String DROP_TABLE = "DROP TABLE IF EXISTS "+TBL_CALL_RECORD;
        db.execSQL(DROP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+TBL_WHITE_LIST);
        onCreate(db);
    }
}
