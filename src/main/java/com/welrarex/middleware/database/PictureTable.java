/*
 * Reads and writes PIC rows, each tying a picture file path and SKU to a FRESH row through FID.
 * Most queries inner join FRESH, so a picture whose FID has no FRESH row is left out of their
 * results. Each method uses the handle FeatureDatabase passes in and never opens or closes the
 * database itself. insertPicture first trims older pictures with the same SKU and score, deleting
 * both their files and their rows, and then adds the new row.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.core.FeatureSearcher;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作PIC表
 */
class PictureTable {

    /**
     * 插入一条图片地址
     *
     * @param sku     规格号
     * @param fid     对应的特征id
     * @param path    文件地址
     * @param db      sqlite
     * @param scores  特征的scores
     */
    public void insertPicture(String sku, String fid, String path, SQLiteDatabase db, float scores) {
        // Pruning runs before the insert, so the new row is not among the rows it counts or
        // deletes.
        deleteFilesBySku(db, sku, scores);
        ContentValues cvs = new ContentValues();
        cvs.put("PATH", path);
        cvs.put("SKU", sku);
        cvs.put("FID", fid);
        db.insert("PIC", null, cvs);
    }

    /**
     * 分页查询图片，isSync为false时排除模型版本不一致的特征
     */
    public List<PictureInfo> queryPictures(SQLiteDatabase db, boolean isSync) {
        List<PictureInfo> pList = new ArrayList<>();
        PictureInfo p;
        // offset counts pages, not rows: the row offset is offset * limit, so the third pass reads
        // from row 1000.
        int offset = 0, limit = 500;
        while (true) {
            String sql = "SELECT SKU,PATH,SCORES,FID FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID";
            // The filter has to come before LIMIT and OFFSET in the SQL. The loop ends at the
            // first page that returns no rows.
            String extra = isSync ? " LIMIT ? OFFSET ?" : " WHERE FRESH.VERSION != ? LIMIT ? OFFSET ?";
            String[] where = isSync ?
                    new String[]{String.valueOf(limit), String.valueOf(offset * limit)}
                    : new String[]{Middleware.getInstance().getModelVersion(), String.valueOf(limit), String.valueOf(offset * limit)};
            Cursor cursor = db.rawQuery(sql + extra, where);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    p = new PictureInfo();
                    p.setSku(cursor.getString(0));
                    p.setPath(cursor.getString(1));
                    p.setScores(cursor.getFloat(2));
                    p.setFid(cursor.getString(3));
                    pList.add(p);
                    cursor.moveToNext();
                }
                cursor.close();
                offset++;
            } else {
                cursor.close();
                break;
            }
        }
        return pList;
    }


    /**
     * 通过记录id查找一张对应的图片地址
     */
    public String queryPathByFid(SQLiteDatabase db, String fid) {
        String result = null;
        String sql = "select PATH from PIC where FID=?";
        Cursor cursor = db.rawQuery(sql, new String[]{fid});
        // When several pictures share one FID, only the first row is returned; the result is null
        // when there is none.
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }


    /**
     * 删除pic表中fid等于列表中某个值的所有条目
     */
    public void deleteByFids(SQLiteDatabase db, List<String> ids) {
        // Each id runs its own DELETE, and an empty list returns before any SQL.
        if (ids.isEmpty()) return;
        String sql = "delete from PIC where FID=?";
        for (String id : ids) {
            db.execSQL(sql, new Object[]{id});
        }
    }

    /**
     * 删除pic表中sku等于某个值的所有条目
     */
    public void deleteBySku(SQLiteDatabase db, String sku) {
        db.delete("PIC", "SKU=?", new String[]{sku});
    }

    public void deleteByFid(SQLiteDatabase db, String fid) {
        db.delete("PIC", "FID=?", new String[]{fid});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    /**
     * 按sku和scores查找图片，保留fid最大的若干条，其余的删除图片文件和对应条目
     */
    void deleteFilesBySku(SQLiteDatabase db, String sku, float scores) {
        //根据sku和score从FRESH支持表中获取所有fid,从而删除对应的图片文件
        String sql = "SELECT FID,PATH FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID WHERE PIC.SKU=? AND FRESH.SCORES=? ORDER BY PIC.FID DESC";
        // SCORES is matched as text against the float's string form, for example "1.0", so a
        // stored value written differently does not match.
        String[] params = new String[]{sku, String.valueOf(scores)};
        Cursor cursor = db.rawQuery(sql, params);
        // A score of 0 keeps dynamicCount rows and any other score keeps fixedCount. The cursor
        // starts before the first row, so move(3) lands on the third row. With five matches, rows
        // 3 to 5 are deleted and two are kept, and the insert that follows brings the total back
        // to 3. With two or fewer matches the cursor ends after the last row and nothing is
        // deleted.
        int moveSize = scores == 0F ? FeatureSearcher.dynamicCount : FeatureSearcher.fixedCount;
        cursor.move(moveSize);
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(cursor.getColumnIndex("PATH"));
            String fid = cursor.getString(cursor.getColumnIndex("FID"));
            FileUtils.deleteFile(path);
            // Each row is deleted by its own FID, so a second PIC row sharing that FID is removed
            // as well.
            db.delete("PIC", "FID=?", new String[]{fid});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 查询所有图片的文件名及其scores是否为1
     */
    public Map<String, Boolean> queryFileScores(SQLiteDatabase db) {
        Map<String, Boolean> map = new HashMap<>();

        Cursor cursor = db.rawQuery("select PATH,SCORES from PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty map is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(0);

            if (!TextUtils.isEmpty(path)) {
                Boolean isSingle = cursor.getFloat(1) == 1F;
                // Keyed by bare file name, so two paths with the same name in different folders
                // keep only the last one read.
                map.put(new File(path).getName(), isSingle);
            }

            cursor.moveToNext();
        }
        cursor.close();

        return map;
    }
}
