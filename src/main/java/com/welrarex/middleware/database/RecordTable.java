/*
 * Keeps one RECORD row per local day, keyed by TIME in yyyy-MM-dd form, with COU counting uses,
 * SUC counting successes, and MISS 0 marking a row still to upload. Every count update resets MISS
 * to 0, so today's row is sent again after new activity even if it was already uploaded.
 * markMissed keeps today's row with MISS set to 1 and deletes the rows of earlier days.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.UploadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordTable {

    /**
     * Days follow the device clock and default time zone, so a row covers one local calendar day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    String getToday() {
        return dateFormat.format(new Date());
    }

    public void incrementCount(SQLiteDatabase db) {
        String today = getToday();
        int count = 0;
        Cursor cursor = db.query("RECORD", new String[]{"COU"}, "TIME=?", new String[]{today}, null, null, null);
        // Reads COU and writes it back plus one in two separate steps, for example 4 becomes 5.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0) + 1;
            ContentValues values = new ContentValues();
            values.put("COU", count);
            values.put("MISS", 0);
            db.update("RECORD", values, "TIME=?", new String[]{today});
        } else {
            // The first use of a day starts at COU 1 and SUC 0, and MISS takes its column default
            // 0.
            ContentValues values = new ContentValues();
            values.put("TIME", today);
            values.put("COU", 1);
            values.put("SUC", 0);
            db.insert("RECORD", null, values);
        }
        cursor.close();
    }

    public void incrementSuccess(SQLiteDatabase db) {
        String today = getToday();
        int count = 0;
        Cursor cursor = db.query("RECORD", new String[]{"SUC"}, "TIME=?", new String[]{today}, null, null, null);
        // With no row for today the success is dropped, so recordUsage has to create the row
        // first.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0) + 1;
            ContentValues values = new ContentValues();
            values.put("SUC", count);
            values.put("MISS", 0);
            db.update("RECORD", values, "TIME=?", new String[]{today});
        }
        cursor.close();
    }

    public UploadRecord queryMissRecord(SQLiteDatabase db) {
        UploadRecord result = null;
        // Returns the first row with MISS 0 in the order the query yields, or null when no such
        // row exists.
        Cursor cursor = db.query("RECORD", new String[]{"*"}, "MISS=?", new String[]{"0"}, null, null, null);
        if (cursor.moveToFirst()) {
            result = new UploadRecord();
            result.setTime(cursor.getString(cursor.getColumnIndex("TIME")));
            result.setCount(cursor.getInt(cursor.getColumnIndex("COU")));
            result.setSuccess(cursor.getInt(cursor.getColumnIndex("SUC")));
        }
        cursor.close();
        return result;
    }

    public void markMissed(String time, SQLiteDatabase db) {
        // Today's row is kept so later counts still update it, and it is sent again once a count
        // resets MISS to 0. A row for any other day is deleted.
        if (TextUtils.equals(time, getToday())) {
            ContentValues values = new ContentValues();
            values.put("MISS", 1);
            db.update("RECORD", values, "TIME=?", new String[]{time});
        } else {
            db.delete("RECORD", "TIME=?", new String[]{time});
        }
    }
}
