/*
 * Stores and reads recorded calls and a list of excluded phone numbers in the SQLite database that
 * DBHelper defines, and turns cursor rows into CallLog objects. Every data method reopens the
 * shared db handle through dbHelper when it is null or closed, and closes it again before
 * returning, so callers need not call open() first. The two list queries also insert date header
 * entries, which are CallLog objects built from a title alone, ahead of each day's first record. A
 * screen can then draw headers and calls from one flat list.
 */
package com.obtavex.callrecorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtavex.callrecorder.model.CallLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.obtavex.callrecorder.database.DBHelper.*;

public class DBHandler {

    /**
     * The four constants follow the same order as the sortBy cases 0 to 3 in getListCallRec: all
     * calls, incoming, not incoming and favorites.
     */
    public enum REC {
        SHOW_ALL,
        SHOW_INCOMING_CALL,
        SHOW_CALL_AWAY,
        SHOW_IMPOTANT
    }

    /**
     * Creates the database and its tables on first use, and gives every method the handle it
     * reopens.
     */
    DBHelper dbHelper;

    /**
     * One handle shared by all methods; it is null until open() or the first data call, and each
     * data method closes it on exit.
     */
    SQLiteDatabase db;

    Context context;

    public DBHandler(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * Opening here is optional because each data method reopens the handle itself, and the handle
     * stays open only until the next data method finishes.
     */
    public void open() {
        if (dbHelper != null) {
            db = dbHelper.getWritableDatabase();
        }
    }

    /**
     * When db is null or already closed this does nothing, so it can follow any other call.
     */
    public void close() {
        if (db != null && db.isOpen())
            db.close();
    }

    // Insert call record
    public void insertCallRec(CallLog callLog) {
        // The handle is reopened here because the previous data method closed it when it returned.
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(ROW_CALL_NAME, callLog.getContactName());
        values.put(ROW_CALL_NUMBER, callLog.getPhoneNumber());
        values.put(ROW_CALL_SECONDS, callLog.getSeconds());
        values.put(ROW_CALL_FILE_SIZE, callLog.getFileSize());
        values.put(ROW_CALL_TIMESTAMP, callLog.getTimestamp());
        // Stored as 1 or 0 in an INTEGER column, and the list queries filter on exactly those two
        // values.
        values.put(ROW_INCOMING_CALL, ((callLog.isIncomingCall()) ? 1 : 0));
        // A new record always starts as not favorite, whatever the CallLog holds; updateFavorite
        // can change it later.
        values.put(ROW_FAVORITE, 0);
        values.put(ROW_NOTE, callLog.getNotes());
        // _id is left out, so SQLite assigns the next row id.
        db.insert(TBL_CALL_RECORD, null, values);
        close();
    }

    // Delete call record
    public boolean deleteCallRec(double tStamp) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // Records are matched by timestamp rather than _id, so every row with an equal timestamp
        // is deleted.
        String sql = ROW_CALL_TIMESTAMP + "=?";
        String[] args = {tStamp + ""};
        db.delete(TBL_CALL_RECORD, sql, args);
        close();
        // Returns true whatever db.delete reports, including when no row matched.
        return true;
    }

    // Get list call record
    public ArrayList<CallLog> getListCallRec(int sortBy, boolean isDesc) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // With isDesc true the newest records come first, since each query orders by timestamp.
        String typeSort = "";
        if (isDesc) {
            typeSort = "DESC";
        } else {
            typeSort = "ASC";
        }
        String sql = "";
        // sortBy picks the filter: 0 gives all records, 1 incoming only, 2 rows with incoming_call
        // 0, and 3 favorites only.
        switch (sortBy) {
            case 0:
                sql = "SELECT * FROM " + TBL_CALL_RECORD + " ORDER BY " + ROW_CALL_TIMESTAMP + " " + typeSort;
                break;

            case 1:
                sql = "SELECT * FROM " + TBL_CALL_RECORD + " WHERE " + ROW_INCOMING_CALL + " = '" + 1 + "'" + " ORDER BY " + ROW_CALL_TIMESTAMP + " " + typeSort;
                break;

            case 2:
                sql = "SELECT * FROM " + TBL_CALL_RECORD + " WHERE " + ROW_INCOMING_CALL + " = '" + 0 + "'" + " ORDER BY " + ROW_CALL_TIMESTAMP + " " + typeSort;
                break;

            case 3:
                sql = "SELECT * FROM " + TBL_CALL_RECORD + " WHERE " + ROW_FAVORITE + " = '" + 1 + "'" + " ORDER BY " + ROW_CALL_TIMESTAMP + " " + typeSort;
                break;
        }
        ArrayList<CallLog> logs = new ArrayList<>();

        Cursor c = db.rawQuery(sql, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                // Columns are read by position, so these indexes depend on the order in
                // DBHelper.onCreate: index 0 is _id and is skipped, and indexes 1 to 8 are name,
                // number, seconds, file size, timestamp, incoming, favorite and note.
                String contactName = c.getString(1);
                String contactNumber = c.getString(2);
                int seconds = c.getInt(3);
                long fileSize = c.getLong(4);
                long timestamp = c.getLong(5);
                boolean isIncomingCall = (c.getInt(6) == 1);
                boolean isFavorite = (c.getInt(7) == 1);
                String notes = c.getString(8);
                logs.add(new CallLog(contactName, contactNumber, seconds, fileSize, timestamp, isIncomingCall, isFavorite, notes));
            } while (c.moveToNext());
        }

        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
        SimpleDateFormat fd = new SimpleDateFormat("EEE, dd MMM yyyy");
        String dateHeader = "";
        // insert a date header before the first record of each day
        for (int i = 0; i < logs.size(); i++) {
            // The timestamp is treated as seconds and multiplied by 1000 into the milliseconds
            // Date expects; the day is formatted in the default time zone.
            Date date = new Date(logs.get(i).getTimestamp() * 1000);
            if (!dateHeader.equals(fd.format(date))) {
                dateHeader = fd.format(date);
                CallLog sessionLog = new CallLog(dateHeader);
                logs.add(i, sessionLog);
            }
        }
        // The cursor is released before the shared handle is closed.
        c.close();
        close();
        return logs;
    }

    // search
    public ArrayList<CallLog> findCallRec(String key, boolean isDesc) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        String typeSort = "";
        if (isDesc) {
            typeSort = "DESC";
        } else {
            typeSort = "ASC";
        }
        // Name and number are both matched with % on each side of key, so any substring matches,
        // and a % or _ inside key also acts as a wildcard. This query has no incoming or favorite
        // filter, so it searches all records.
        String sql = "SELECT * FROM " + TBL_CALL_RECORD + " WHERE " + ROW_CALL_NAME + " LIKE ?" + " OR " + ROW_CALL_NUMBER + " LIKE ?" + " ORDER BY " + ROW_CALL_TIMESTAMP + " " + typeSort;
        String[] args = {"%" + key + "%", "%" + key + "%"};
        ArrayList<CallLog> callLogs = new ArrayList<CallLog>();

        Cursor c = db.rawQuery(sql, args);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                String contactName = c.getString(1);
                String contactNumber = c.getString(2);
                int seconds = c.getInt(3);
                long fileSize = c.getLong(4);
                long timestamp = c.getLong(5);
                boolean isIncomingCall = (c.getInt(6) == 1);
                boolean isFavorite = (c.getInt(7) == 1);
                String notes = c.getString(8);
                callLogs.add(new CallLog(contactName, contactNumber, seconds, fileSize, timestamp, isIncomingCall, isFavorite, notes));
            } while (c.moveToNext());
        }

        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
        SimpleDateFormat fd = new SimpleDateFormat("EEE, dd MMM yyyy");
        String dateHeader = "";
        // insert a date header before the first record of each day
        for (int i = 0; i < callLogs.size(); i++) {
            Date date = new Date(callLogs.get(i).getTimestamp() * 1000);
            if (!dateHeader.equals(fd.format(date))) {
                dateHeader = fd.format(date);
                CallLog sessionLog = new CallLog(dateHeader);
                callLogs.add(i, sessionLog);

            }
        }
        c.close();
        close();
        return callLogs;
    }

    /**
     * Returns the first row whose timestamp equals the argument, or null when no row matches.
     */
    public CallLog getCallLog(long timestamp) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        String sql = "SELECT * FROM " + TBL_CALL_RECORD + " WHERE " + ROW_CALL_TIMESTAMP + " ='" + timestamp + "'";
        Cursor c = db.rawQuery(sql, null);
        CallLog log = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            String contactName = c.getString(1);
            String contactNumber = c.getString(2);
            int seconds = c.getInt(3);
            long fileSize = c.getLong(4);
            long timestamp1 = c.getLong(5);
            boolean isIncomingCall = (c.getInt(6) == 1);
            boolean isFavorite = (c.getInt(7) == 1);
            String notes = c.getString(8);
            log = new CallLog(contactName, contactNumber, seconds, fileSize, timestamp1, isIncomingCall, isFavorite, notes);
        }
        c.close();
        close();
        return log;
    }

    // update favorite
    public void updateFavorite(long timestamp, boolean isFavorite) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // Sets the favorite column to 1 or 0 on every row that has this timestamp.
        String sql = "UPDATE " + TBL_CALL_RECORD + " SET " + ROW_FAVORITE + " ='" + (isFavorite ? 1 : 0) + "'" + " WHERE " + ROW_CALL_TIMESTAMP + " ='" + timestamp + "'";
        db.execSQL(sql);
        close();
    }

    // update notes
    public void updateNotes(long timestamp, String note) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        String sql = "UPDATE " + TBL_CALL_RECORD + " SET " + ROW_NOTE + " =?" + " WHERE " + ROW_CALL_TIMESTAMP + " ='" + timestamp + "'";
        // The note is bound as a parameter, so quotes in it need no escaping; String.valueOf turns
        // a null note into the text "null" rather than SQL NULL.
        db.execSQL(sql, new Object[]{String.valueOf(note)});
        close();

    }

    // add white list
    public void addWhiteList(CallLog log) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // Only the number and the timestamp are kept. The number is the white list table's primary
        // key, so adding the same number a second time is refused, and db.insert returns -1
        // instead of throwing.
        ContentValues values = new ContentValues();
        values.put(ROW_CALL_NUMBER, log.getPhoneNumber());
        values.put(ROW_CALL_TIMESTAMP, log.getTimestamp());
        db.insert(TBL_WHITE_LIST, null, values);
        close();
    }

    // remove white list
    public void removeWhiteList(String phoneNumber) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // Removes the row whose number matches exactly; when there is none, nothing changes.
        String sql = ROW_CALL_NUMBER + " =?";
        String[] args = {phoneNumber};
        db.delete(TBL_WHITE_LIST, sql, args);
        close();
    }

    // check whether the number is in the white list
    public boolean isBlockRecWithNumber(String phoneNumber) {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        // The result is true when this exact number string has a row in the white list table and
        // false otherwise, because only the row count is checked.
        String sql = "SELECT * FROM " + TBL_WHITE_LIST + " WHERE " + ROW_CALL_NUMBER + " =?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(phoneNumber)});
        if (c.getCount() > 0) {
            c.close();
            close();
            return true;
        } else {
            c.close();
            close();
            return false;
        }
    }

    // get list white list
    public ArrayList<CallLog> getWhiteList() {
        if (db == null || (!db.isOpen())) {
            db = dbHelper.getWritableDatabase();
        }
        ArrayList<CallLog> logs = new ArrayList<CallLog>();
        String sql = "SELECT * FROM " + TBL_WHITE_LIST + " ORDER BY " + ROW_CALL_TIMESTAMP + " DESC";

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                // Index 0 is the number and index 1 the timestamp, following the white list
                // table's column order; the rows are newest first.
                String phoneNumber = c.getString(0);
                long timestamp = c.getLong(1);
                logs.add(new CallLog(phoneNumber, timestamp));
            } while (c.moveToNext());
        }
        c.close();
        close();
        return logs;
    }
}
