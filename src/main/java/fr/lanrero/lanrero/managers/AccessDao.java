/*
 * Maps Access models to and from rows of the ACCESS table and runs its lookups, deletes and
 * writes. fromCursor reads the row at the cursor's current position and serves both the single-row
 * and the list queries, while toContentValues builds the column map that insert and update both
 * write. save decides between insert and update by first looking the id up with findById.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Access;

import java.util.ArrayList;
import java.util.List;

class AccessDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object model) {
        // The cast throws ClassCastException for any model that is not an Access.
        Access access = (Access) model;
        ContentValues values = new ContentValues();

        values.put("ID", access.getId());
        values.put("FIRST_NAME", access.getFirstName());
        values.put("LAST_NAME", access.getLastName());
        values.put("MAIL", access.getMail());
        values.put("CREATION_DATE", access.getTimestampCreationDate());
        values.put("EXPIRATION_DATE", access.getTimestampExpirationDate());
        values.put("ACCESS_TYPE_ID", access.getAccessTypeId());
        values.put("ACCESS_CODE", access.getAccessCode());
        // Booleans go in through ContentValues and are read back in fromCursor as an int, where
        // any value above 0 means true.
        values.put("ACTIVE", access.isActive());
        values.put("IS_DOCTOR", access.isDoctor());
        values.put("DOCTOR_SPECIALITIES", access.getDoctorSpecialities());
        values.put("DOCTOR_ADDRESS", access.getDoctorAddress());
        values.put("DOCTOR_MAIL", access.getDoctorMail());
        values.put("PATIENT_ID", access.getPatientId());

        return values;
    }

    /**
     * Returns null when no row matches.
     */
    Access findById(long id) {
        // A null column list selects every column; the id is concatenated into the WHERE clause,
        // so id 7 gives "ID=7".
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACCESS", null, "ID=" + id, null, null,null,null);

        Access access;
        // moveToFirst is false on an empty result, which yields null; the cursor is closed on both
        // branches.
        if (cursor != null && cursor.moveToFirst()) {
            access = fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            access = null;
        }

        return access;
    }

    /**
     * Columns are found by name, so the cursor must contain each one listed here; the cursor is
     * neither moved nor closed, which stays the caller's job.
     */
    Access fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        String mail = cursor.getString(cursor.getColumnIndex("MAIL"));
        long creationDate = cursor.getLong(cursor.getColumnIndex("CREATION_DATE"));
        long expirationDate = cursor.getLong(cursor.getColumnIndex("EXPIRATION_DATE"));
        long accessTypeId = cursor.getLong(cursor.getColumnIndex("ACCESS_TYPE_ID"));
        String accessCode = cursor.getString(cursor.getColumnIndex("ACCESS_CODE"));
        boolean active = (cursor.getInt(cursor.getColumnIndex("ACTIVE")) > 0);
        boolean isDoctor = (cursor.getInt(cursor.getColumnIndex("IS_DOCTOR")) > 0);
        String doctorSpecialities = cursor.getString(cursor.getColumnIndex("DOCTOR_SPECIALITIES"));
        String doctorAddress = cursor.getString(cursor.getColumnIndex("DOCTOR_ADDRESS"));
        String doctorMail = cursor.getString(cursor.getColumnIndex("DOCTOR_MAIL"));
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));

        return new Access(id, firstName, lastName, mail, creationDate, expirationDate, accessTypeId, accessCode, active, isDoctor, doctorSpecialities, doctorAddress, doctorMail, patientId);
    }

    @Override
    long insert(Object model) {
        ContentValues contentValues = toContentValues(model);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return super.insertRow("ACCESS", contentValues);
    }

    List<Access> findByPatientId(long patientId) {
        List<Access> list = new ArrayList<>();
        // Rows come back sorted by LAST_NAME, then FIRST_NAME; with no match the returned list is
        // empty, not null.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACCESS", null, "PATIENT_ID=" + patientId, null,null,null,"LAST_NAME ASC, FIRST_NAME ASC");

        if (cursor != null) {
            // moveToNext from the start position visits every row once.
            while(cursor.moveToNext()) {
                Access access = fromCursor(cursor);
                list.add(access);
            }
            cursor.close();
        }
        return list;
    }

    int deleteById(long id) {
        // Returns the number of rows deleted, 0 when the id is absent.
        return DatabaseHelper.getInstance().getDatabase().delete("ACCESS", "ID=" + id, null);
    }

    @Override
    long update(Object model) {
        Access access = (Access) model;
        ContentValues contentValues = toContentValues(access);
        // The row count from updateRow is widened to long to fit the shared signature.
        return super.updateRow("ACCESS", "ID=" + access.getId(), contentValues);
    }

    int deleteByPatientId(long patientId) {
        return DatabaseHelper.getInstance().getDatabase().delete("ACCESS", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long save(Object model) {
        Access access = (Access) model;
        Access db_a = findById(access.getId());
        // Because toContentValues includes ID, an access with id 7 that findById does not find is
        // inserted under ID 7 rather than a generated id.
        return (db_a == null) ? insert(access) : update(access);
    }
}
