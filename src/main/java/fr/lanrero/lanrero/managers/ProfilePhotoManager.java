/*
 * Persists ProfilePhoto rows in the PROFILE_PHOTO table, including the photo bytes in the FILE
 * column. toContentValues and fromCursor convert between an object and its columns. Rows are read
 * by USER_ID but updated and deleted by ID. save reads the user's current photo with findByUserId
 * and then inserts or updates, so a photo object needs both its user id and its id set.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.ProfilePhoto;

public class ProfilePhotoManager extends AbstractDao {
    @Override
    ContentValues toContentValues(Object o) {
        ProfilePhoto profilePhoto = (ProfilePhoto) o;
        ContentValues values = new ContentValues();
        values.put("ID", profilePhoto.getId());
        values.put("FILE", profilePhoto.getFile());
        values.put("ROTATION", profilePhoto.getRotation());
        values.put("NAME", profilePhoto.getName());
        values.put("VISIBILITY_ID", profilePhoto.getVisibilityId());
        values.put("USER_ID", profilePhoto.getUserId());
        values.put("UPLOADED", profilePhoto.isUploaded());
        return values;
    }

    ProfilePhoto findByUserId(long userId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // When several rows share the USER_ID, only the first is returned; when there are none,
        // the result is null.
        Cursor cursor = db.query("PROFILE_PHOTO", null, "USER_ID=" + userId, null, null, null, null);
        ProfilePhoto profilePhoto = null;
        if (cursor != null && cursor.moveToFirst()) {
            profilePhoto = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return profilePhoto;
    }

    ProfilePhoto fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        // FILE comes back through getBlob as a byte array holding the bytes that toContentValues
        // wrote.
        byte[] file = cursor.getBlob(cursor.getColumnIndex("FILE"));
        int rotation = cursor.getInt(cursor.getColumnIndex("ROTATION"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long visibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        long userId = cursor.getLong(cursor.getColumnIndex("USER_ID"));
        boolean uploaded = cursor.getInt(cursor.getColumnIndex("UPLOADED")) > 0;

        return new ProfilePhoto(
            id,
            file,
            rotation,
            name,
            visibilityId,
            userId,
            uploaded
        );
    }

    int deleteById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Returns the number of rows removed, which is 0 if no photo has that ID.
        int count = db.delete("PROFILE_PHOTO", "ID=" + id, null);
        return count;
    }

    @Override
    long insert(Object o) {
        return this.insertRow("PROFILE_PHOTO", toContentValues(o));
    }

    @Override
    long update(Object o) {
        ProfilePhoto profilePhoto = (ProfilePhoto) o;
        // Every column, including USER_ID and FILE, is rewritten on the matched row.
        return this.updateRow("PROFILE_PHOTO", "ID=" + profilePhoto.getId(), toContentValues(profilePhoto));
    }

    /**
     * The existing-row check looks the photo up by its USER_ID. The update itself matches on ID.
     */
    @Override
    long save(Object o) {
        ProfilePhoto profilePhoto = (ProfilePhoto) o;
        ProfilePhoto ddb = findByUserId(profilePhoto.getUserId());
        // When the user has no stored photo yet, a new row is inserted carrying the object's own
        // ID.
        if (ddb == null) {
            return insert(profilePhoto);
        }
        return update(profilePhoto);
    }
}
