/*
 * Keeps health images in the separate HEALTH_IMG_TEMP table while reusing HealthImgManager's
 * toContentValues and fromCursor, so a temp row has the same columns and conversions as a regular
 * one. Each override copies the parent's query and changes only the table name. dropTempTable
 * removes the whole table.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HealthImg;

import java.util.ArrayList;

/**
 * Sends findByName, insert, update, findByFileId and getFileBytes to HEALTH_IMG_TEMP. findById,
 * findAll, deleteById, getUploadState and save's existence check still read HEALTH_IMG.
 */
class TempHealthImgManager extends HealthImgManager{


    @Override
    HealthImg findByName(String name) {
        HealthImg healthImg = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // The name is bound as an argument. The first matching row wins, and the result is null
        // when none matches or the cursor is null.
        Cursor cursor = db.query("HEALTH_IMG_TEMP",
                null, "NAME=?",
                new String[]{String.valueOf(name)},null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                healthImg = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return healthImg;
    }

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_IMG_TEMP", toContentValues(o));
    }

    /**
     * IF EXISTS makes repeated calls harmless. The temp queries need the table to exist again
     * afterwards.
     */
    void dropTempTable() {
        DatabaseHelper.getInstance().getDatabase().execSQL("DROP TABLE IF EXISTS HEALTH_IMG_TEMP");
    }

    @Override
    long update(Object o) {
        HealthImg healthImg = (HealthImg) o;
        // Only the HEALTH_IMG_TEMP row with the object's ID changes. FILE is left untouched when
        // the object holds no bytes, as the parent's toContentValues skips it.
        return super.updateRow("HEALTH_IMG_TEMP", "ID=" + healthImg.getId(), toContentValues(healthImg));
    }

    @Override
    ArrayList<HealthImg> findByFileId(long fileId) {
        ArrayList<HealthImg> healthImgs = new ArrayList<HealthImg>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // PAGE ASC returns the file's temp images in page order, as the parent does for
        // HEALTH_IMG.
        Cursor cursor = db.query("HEALTH_IMG_TEMP",
                null, "HEALTH_FILE_ID=" + fileId,
                null,null,null,"PAGE ASC");

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healthImgs.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healthImgs;
    }

    @Override
    byte[] getFileBytes(long id) {
        // Returns null when no temp row has this ID, and otherwise the FILE blob of that row,
        // which may itself be null.
        final String SQL_GET_IMG_FILE = "SELECT FILE FROM HEALTH_IMG_TEMP WHERE ID=" + id;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        byte[] file = null;
        Cursor cursor = db.rawQuery(SQL_GET_IMG_FILE, null);

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                file = cursor.getBlob(cursor.getColumnIndex("FILE"));
                cursor.close();
            } else {
                return null;
            }
        } else {
            return null;
        }

        return file;
    }


}
