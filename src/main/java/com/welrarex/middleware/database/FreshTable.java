/*
 * Holds every SQL statement on the FRESH table. Each method takes its SQLiteDatabase from the
 * caller, so opening, transactions and closing stay with the caller. Vectors are stored in FEATURE
 * as comma-separated float text and read back by loadFeatures into FeatureInfo, where SCORES 1
 * marks a fixed feature and any other value a dynamic one. PIC rows point at FRESH rows through
 * FID.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作FRESH表: one feature vector a row, CATEGORY holding its SKU and SCORES its angle.
 */
class FreshTable {

    /**
     * Returns the new row's id.
     */
    public long insertFeature(String plu, String content, float scores, SQLiteDatabase db) {
        ContentValues cvs = new ContentValues();
        cvs.put("FEATURE", content);
        cvs.put("CATEGORY", plu);
        cvs.put("SCORES", scores);
        // TIME is the insert moment in epoch milliseconds stored as text. VERSION is
        // MODEL_LATEST_VERSION, or 0 if that preference was never written. insertOrThrow raises
        // SQLException instead of returning -1.
        cvs.put("TIME", String.valueOf(System.currentTimeMillis()));
        cvs.put("VERSION", AppPreferences.getInt("MODEL_LATEST_VERSION"));
        return db.insertOrThrow("FRESH", null, cvs);
    }

    public void updateFeature(String id, String content, int version, SQLiteDatabase db) {
        ContentValues cvs = new ContentValues();
        cvs.put("FEATURE", content);
        cvs.put("VERSION", version);
        db.update("FRESH", cvs, "ID=?", new String[]{id});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("FRESH", null, null);
    }

    public void deleteByPlu(SQLiteDatabase db, String plu) {
        db.delete("FRESH", "CATEGORY=?", new String[]{plu});
    }

    public void deleteById(SQLiteDatabase db, String id) {
        db.delete("FRESH", "ID=?", new String[]{id});
    }

    /**
     * The id of the SKU's newest dynamic feature (scores other than 1), or null.
     */
    public String queryFeatureByPlu(SQLiteDatabase db, String plu) {
        String result = null;
        // Newest means the highest ID. The 1.0 for SCORES is bound as the text "1.0" because
        // rawQuery only takes strings.
        Cursor cursor = db.rawQuery("SELECT ID FROM FRESH WHERE CATEGORY=? AND SCORES!=? ORDER BY ID DESC LIMIT 1",
                new String[]{plu, String.valueOf(1.0f)});
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public int countFeatures(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM FRESH", null);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Reads one page of rows, oldest first, and adds each vector with its scores as the angle.
     */
    public void loadFeatures(SQLiteDatabase db, FeatureInfo featureInfo, int limit, int offset) {
        // ORDER BY ID keeps pages stable while the table is unchanged, e.g. limit 500 with offset
        // 1000 reads the 1001st to 1500th rows.
        Cursor cursor = db.rawQuery("SELECT ID,FEATURE,CATEGORY,SCORES FROM FRESH ORDER BY ID LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)});
        while (cursor.moveToNext()) {
            // An empty FEATURE splits into one empty string, which, like any other non-number,
            // makes parseFloat throw NumberFormatException.
            String[] values = cursor.getString(1).split(",");
            float[] vector = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                vector[i] = Float.parseFloat(values[i]);
            }
            featureInfo.add(new FeatureItem(cursor.getString(2), vector, cursor.getString(0)),
                    cursor.getFloat(3));
        }
        cursor.close();
    }

    /**
     * 残存的特征id: PIC.FID values that no FRESH row has.
     */
    public List<String> queryStaleFids(SQLiteDatabase db) {
        List<String> fids = new ArrayList<>();
        // The LEFT JOIN keeps PIC rows with no matching FRESH ID. A PIC row whose FID is NULL also
        // matches nothing and shows up as a null entry.
        Cursor cursor = db.rawQuery("SELECT PIC.FID FROM PIC LEFT JOIN FRESH ON PIC.FID=FRESH.ID WHERE FRESH.ID IS NULL", null);
        while (cursor.moveToNext()) {
            fids.add(cursor.getString(0));
        }
        cursor.close();
        return fids;
    }

    public void updatePlu(SQLiteDatabase db, String newPlu, String oldPlu) {
        ContentValues cvs = new ContentValues();
        cvs.put("CATEGORY", newPlu);
        db.update("FRESH", cvs, "CATEGORY=?", new String[]{oldPlu});
    }

    public void updateModelVersion(SQLiteDatabase db, int version) {
        ContentValues cvs = new ContentValues();
        cvs.put("VERSION", version);
        // There is no WHERE clause, so every row gets the version and FEATURE is left as it was.
        db.update("FRESH", cvs, null, null);
    }
}
