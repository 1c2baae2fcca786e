/*
 * Stores health images in HEALTH_IMG and reads them back as HealthImg objects, keeping the image
 * bytes apart from the other fields. fromCursor never loads the FILE blob, so lists and single
 * lookups stay light. getFileBytes fetches the bytes of one row when they are needed. save looks
 * the ID up with findById to choose insert or update. getUploadState turns the stored UPLOAD_STATE
 * number of a file's images back into the enum.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HealthImg;

import java.util.ArrayList;

public class HealthImgManager extends AbstractDao {
    private final static String TAG = "HealthImgManager";

    @Override
    ContentValues toContentValues(Object o) {

        HealthImg healthImg = (HealthImg) o;

        ContentValues values = new ContentValues();

        // An image read back without its bytes (fromCursor) leaves FILE as stored.
        if (healthImg.getFile() != null) {
            values.put("FILE", healthImg.getFile());
        }
        values.put("ROTATION", healthImg.getRotation());
        // A HEALTH_FILE_ID of 0 is stored as NULL. fromCursor reads NULL back through getLong,
        // which yields 0, so 0 means "no file" on both sides of the round trip.
        values.put("HEALTH_FILE_ID", (healthImg.getHealthFileId() == 0) ? null : healthImg.getHealthFileId());
        values.put("NAME", healthImg.getName());
        values.put("PAGE", healthImg.getPage());
        // The upload state is stored as its enum ordinal, the same number that findAll filters on
        // and getUploadState converts back into the enum.
        values.put("UPLOAD_STATE", healthImg.getEUploadStateOrdinal());

        return values;
    }

    /**
     * Null when the cursor is null or when no row has this ID.
     */
    HealthImg findById(long id) {
        HealthImg healthImg = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HEALTH_IMG",
                null, "ID=" + id,
                null,null,null,null);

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

    HealthImg fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        int rotation = cursor.getInt(cursor.getColumnIndex("ROTATION"));
        long healthFileId = cursor.getLong(cursor.getColumnIndex("HEALTH_FILE_ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        int page = cursor.getInt(cursor.getColumnIndex("PAGE"));
        int eUploadState = cursor.getInt(cursor.getColumnIndex("UPLOAD_STATE"));


        // The bytes argument is null because FILE is not read here at all. Call getFileBytes to
        // load the image data.
        return new HealthImg(id, null, rotation, healthFileId, name, page, eUploadState);
    }

    /**
     * The name is bound as a selection argument instead of being placed in the SQL. If several
     * rows share the name, the first row the query returns is used.
     */
    HealthImg findByName(String name) {
        HealthImg healthImg = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HEALTH_IMG",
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

    // Images that are not uploaded yet
    ArrayList<HealthImg> findAll() {

        ArrayList<HealthImg> healthImgs = new ArrayList<HealthImg>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // Matches rows whose UPLOAD_STATE equals the ordinal of NOT_UPLOADED, so images in any
        // other state are left out.
        Cursor cursor = db.query("HEALTH_IMG",
                null, "UPLOAD_STATE=" + HealthImg.eUploadState.NOT_UPLOADED.ordinal(),
                null,null,null,null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healthImgs.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healthImgs;

    }

    int deleteById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        return db.delete("HEALTH_IMG", "ID=" + id, null);
    }

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_IMG", toContentValues(o));
    }

    @Override
    long update(Object o) {
        HealthImg healthImg = (HealthImg) o;
        return super.updateRow("HEALTH_IMG", "ID=" + healthImg.getId(), toContentValues(healthImg));
    }

    ArrayList<HealthImg> findByFileId(long fileId) {

        ArrayList<HealthImg> healthImgs = new ArrayList<HealthImg>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // Ordered by PAGE ascending, so the images of a file come back in page order.
        Cursor cursor = db.query("HEALTH_IMG",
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
    long save(Object o) {
        HealthImg healthImg = (HealthImg) o;
        HealthImg ejb = findById(healthImg.getId());
        if (ejb == null) {
            return insert(healthImg);
        } else {
            return update(healthImg);
        }
    }

    /**
     * Returns null when no row has this ID. Otherwise it returns the FILE blob, which may itself
     * be null for a row stored without bytes.
     */
    byte[] getFileBytes(long id) {
        final String SQL_GET_IMG_FILE = "SELECT FILE FROM HEALTH_IMG WHERE ID=" + id;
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

    /**
     * Reads the state of the first image of the file that the query returns, not of every image.
     * With no images it falls back to NOT_UPLOADED. The stored number must be a valid ordinal, or
     * values()[uploadState] throws ArrayIndexOutOfBoundsException.
     */
    HealthImg.eUploadState getUploadState(long healthFileId) {
        final String SQL_GET_UPLOAD_STATE = "SELECT UPLOAD_STATE FROM HEALTH_IMG WHERE HEALTH_FILE_ID=" + healthFileId;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.rawQuery(SQL_GET_UPLOAD_STATE, null);
        int uploadState = HealthImg.eUploadState.NOT_UPLOADED.ordinal();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uploadState = cursor.getInt(cursor.getColumnIndex("UPLOAD_STATE"));
                cursor.close();
            }
        }

        return HealthImg.eUploadState.values()[uploadState];
    }
}
