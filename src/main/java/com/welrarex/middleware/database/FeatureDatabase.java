/*
 * Stores recognition data in a SQLite file with three tables: FRESH for features, PIC for picture
 * paths linked to a FRESH row through FID, and RECORD for per-day usage counts. Each public method
 * opens a handle from the shared helper and hands it to one of the three table objects, which run
 * the SQL. init must run before getInstance returns anything but null. addFeature and cleanStale
 * wrap their FRESH and PIC steps in one transaction, while the other paired calls run as separate
 * statements. uploadRecord sends one unsent day, and its callback marks or deletes that day and
 * then calls uploadRecord again, so unsent days go out one after another.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrarex.middleware.Action;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.bean.UploadRecord;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.request.ImageUploader;
import com.welrarex.middleware.request.RequestHandler;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 提供sqlite的操作
 */
public class FeatureDatabase {

    /**
     * Shared by every method below; each call asks it for a readable or writable handle instead of
     * keeping its own.
     */
    private final DatabaseHelper helper;

    /**
     * Stays null until init runs.
     */
    private static FeatureDatabase instance;

    public static FeatureDatabase getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance, so later calls keep the first context and ignore
     * their own.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new FeatureDatabase(context);
        }
    }

    private final FreshTable freshTable;

    private final PictureTable pictureTable;

    private final RecordTable recordTable;


    public FeatureDatabase(Context context) {
        helper = new DatabaseHelper(context);
        freshTable = new FreshTable();
        pictureTable = new PictureTable();
        recordTable = new RecordTable();
    }

    /**
     * Opens middleware.db at schema version 7. onCreate writes the full version 7 schema for a new
     * file, and onUpgrade brings an older file up to the same columns step by step.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        Context context;

        public DatabaseHelper(Context context) {
            super(context, "middleware.db", null, 7);
            this.context = context;
        }

        /**
         * Takes the database being opened: onUpgrade may not reopen it through the helper.
         */
        private boolean tableExists(String table, SQLiteDatabase db) {
            if (table == null) {
                return false;
            }
            // If the query throws, count stays 0, so the table reads as missing and onUpgrade
            // creates it.
            int count = 0;
            Cursor cursor = null;
            try {
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =?";
                cursor = db.rawQuery(sql, new String[]{table.trim()});
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception ignored) {
            }
            return count > 0;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT,TIME TEXT,VERSION INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT,FID TEXT);");
            db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT,MISS CHAR(1) DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are not exclusive, so every step whose bound is above oldVersion runs in
            // order; for example oldVersion 4 runs the <5, <6 and <7 steps.
            if (oldVersion < 3) {
                if (!tableExists("RECORD", db)) {
                    // Created without MISS because the <7 step below adds that column in the same
                    // upgrade.
                    db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT);");
                }
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // An error here, such as the column already existing, is printed and the upgrade
                // goes on; the other ALTER steps are not guarded like this.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
        }
    }

    /**
     * 查询残存的特征id，并删除pic表中对应的条目
     */
    public void cleanStale() {
        // The stale-id lookup and the PIC deletes share one transaction, so an exception prints
        // its trace and rolls back every delete.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> staleFids = freshTable.queryStaleFids(db);
            // pic表中删除对应条目
            pictureTable.deleteByFids(db, staleFids);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void clearFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteAll(db);
    }

    public void clearPictures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        pictureTable.deleteAll(db);
    }

    public void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();

        freshTable.deleteAll(db);
        pictureTable.deleteAll(db);
        // getExternalFilesDir("middleware_picture") creates its directory when it is missing, so
        // the folder deleted just before comes back empty. RECORD rows are left alone.
        FileUtils.deleteDirectory(helper.context.getExternalFilesDir(null).getPath()
                + "/" + "middleware_picture");
        FileUtils.clearDirectory(helper.context.getExternalFilesDir("middleware_picture").getPath());
    }

    /**
     * The same value matches FRESH through the feature table and PIC through its SKU column. No
     * transaction joins the two deletes, so a failure in the second leaves the FRESH rows already
     * gone.
     */
    public void removeByPlu(String plu) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteByPlu(db, plu);
        pictureTable.deleteBySku(db, plu);
    }

    public void removeById(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteById(db, id);
        pictureTable.deleteByFid(db, id);
    }

    public String getFeatureByPlu(String plu) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.queryFeatureByPlu(db, plu);
    }

    public void removeFeature(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteById(db, id);
    }

    public long addFeature(String plu, String path, String featureContent, float scores) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Stays -1 when either insert throws; the rollback then removes both new rows. Picture
        // files already deleted by the pruning inside insertPicture are not restored.
        long featureId = -1;
        db.beginTransaction();
        try {
            featureId = freshTable.insertFeature(plu, featureContent, scores, db);
            // The new FRESH id, as text, becomes the picture's FID, which is the key every PIC
            // join on FRESH.ID uses.
            pictureTable.insertPicture(plu, String.valueOf(featureId), path, db, scores);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            featureId = -1;
        } finally {
            db.endTransaction();
        }
        return featureId;
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public void updateFeature(String id, String featureContent, int version) {
        freshTable.updateFeature(id, featureContent, version, getDatabase());
    }

    public int getFeatureCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.countFeatures(db);
    }

    /**
     * 提取特征
     */
    public void loadFeatures(FeatureInfo featureInfo, int limit, int offset) {
        // Fills the given featureInfo in place with one page of limit rows starting at offset.
        SQLiteDatabase db = helper.getReadableDatabase();
        freshTable.loadFeatures(db, featureInfo, limit, offset);
    }

    /**
     * 获取图片列表
     */
    public List<PictureInfo> getPictures(boolean total) {
        // total is passed as isSync: true returns every picture joined to a feature, false only
        // those whose feature VERSION differs from the current model version.
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.queryPictures(db, total);
    }

    /**
     * Keys are bare file names and values are true when the feature's SCORES is 1.
     */
    public Map<String, Boolean> getFileScoreMap() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.queryFileScores(db);
    }

    /**
     * 通过记录id查找一张对应的图片地址
     */
    public String getPathByFid(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.queryPathByFid(db, id);
    }

    /**
     * Adds to today's COU or creates today's row. recordSuccess only updates an existing row, so a
     * success is counted only after recordUsage has run that day.
     */
    public void recordUsage() {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.incrementCount(db);
    }

    public void recordSuccess() {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.incrementSuccess(db);
    }

    public void uploadRecord() {
        // Sends the first RECORD row with MISS 0 together with the totals read from
        // MiddlewareImpl, and does nothing when no such row exists.
        SQLiteDatabase db = helper.getReadableDatabase();
        UploadRecord record = recordTable.queryMissRecord(db);
        if (record != null) {
            Log.e("FeatureDatabase", "uploadRecord " + record.getTime());
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            ImageUploader.upload(AppPreferences.getString("TOKEN"), record.getTime(),
                    middleware.getDeviceSerial(), middleware.getFeatureStore().getSkuCount(),
                    middleware.getTotalRecognizeCount(), middleware.getTotalSkuRecognizeCount(),
                    record.getCount(), record.getSuccess(), uploadCallback);
        }
    }

    /**
     * The response's TIME header names the day the upload covered.
     */
    private RequestHandler uploadCallback = new RequestHandler() {
        @Override
        public void onSuccessWithHeaders(Object response, Action requestAction, Map responseHeaders) {
            handleResponse((String) response, responseHeaders);
        }

        public void handleResponse(String response, Map responseHeader) {
            OsBaseResult result = JsonUtil.fromJson(response, OsBaseResult.class);
            if (result != null && result.ok) {
                // markMissed sets MISS to 1 for today's row or deletes an older day's row. The
                // following uploadRecord then picks the next MISS 0 row, and the chain stops when
                // none is left or a response is not ok.
                String time = (String) responseHeader.get("TIME");
                recordTable.markMissed(time, helper.getWritableDatabase());
                uploadRecord();
            }
        }
    };


    public void updatePlu(String newPlu, String oldPlu, boolean isSync) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.updatePlu(db, newPlu, oldPlu);
    }

    /**
     * Writes the latest model version from preferences onto the FRESH rows through the feature
     * table.
     */
    public void updateModelVersion() {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.updateModelVersion(db, AppPreferences.getInt("MODEL_LATEST_VERSION"));
    }
}
