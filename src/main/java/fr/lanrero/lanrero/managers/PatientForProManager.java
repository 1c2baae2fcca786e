/*
 * Maps PatientForPro objects to and from rows of the PATIENT_FOR_PRO table in the database
 * obtained from DatabaseHelper.getInstance(). Rows become objects through fromCursor, and objects
 * become column values through toContentValues. Each lookup and write goes through those two
 * methods. save picks insert or update by first calling findById with the object's ID, so the ID
 * must be set before saving. Rows can also be listed or removed in bulk by PRO_ID.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.PatientForPro;

import java.util.ArrayList;
import java.util.List;

class PatientForProManager extends AbstractDao {
    @Override
    ContentValues toContentValues(Object o) {
        PatientForPro patientForPro = (PatientForPro) o;
        ContentValues values = new ContentValues();
        values.put("ID", patientForPro.getId());
        values.put("FIRST_NAME", patientForPro.getFirstName());
        values.put("LAST_NAME", patientForPro.getLastName());
        values.put("AGE", patientForPro.getAge());
        values.put("TIMESTAMP", patientForPro.getTimestamp());
        values.put("ACCESS_TYPE_ID", patientForPro.getAccessTypeId());
        values.put("PRO_ID", patientForPro.getProId());
        return values;
    }

    PatientForPro findById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // The ID is a long concatenated into the selection, so it needs no quoting. moveToFirst
        // returns false on an empty result, which leaves the result null.
        Cursor cursor = db.query("PATIENT_FOR_PRO", null, "ID=" + id, null, null, null, null);
        PatientForPro patientForPro = null;
        if (cursor != null && cursor.moveToFirst()) {
            patientForPro = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return patientForPro;
    }

    /**
     * Reads the columns by name from the cursor's current row. The caller must already have moved
     * onto a row, and every named column must be present in the result.
     */
    PatientForPro fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        int age = cursor.getInt(cursor.getColumnIndex("AGE"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        long accessTypeId = cursor.getLong(cursor.getColumnIndex("ACCESS_TYPE_ID"));
        long proId = cursor.getLong(cursor.getColumnIndex("PRO_ID"));

        return new PatientForPro(
            id,
            firstName,
            lastName,
            age,
            timestamp,
            accessTypeId,
            proId
        );
    }

    @Override
    long insert(Object o) {
        return this.insertRow("PATIENT_FOR_PRO", toContentValues(o));
    }

    List<PatientForPro> findByProId(long proId) {
        List<PatientForPro> patientIdsForPro = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Results are sorted by LAST_NAME and then FIRST_NAME, so two rows with the same last name
        // come out in first-name order.
        Cursor cursor = db.query("PATIENT_FOR_PRO", null, "PRO_ID=" + proId, null, null, null, "LAST_NAME ASC, FIRST_NAME ASC");
        if (cursor != null) {
            // A fresh cursor sits before the first row, so moveToNext visits every row. With no
            // match the loop body never runs, and an empty list, not null, is returned.
            while (cursor.moveToNext()) {
                PatientForPro patientIdForPro = fromCursor(cursor);
                patientIdsForPro.add(patientIdForPro);
            }
            cursor.close();
        }
        return patientIdsForPro;
    }

    int deleteByProId(long proId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Returns the number of rows removed, which is 0 when nothing is stored for that PRO_ID.
        return db.delete("PATIENT_FOR_PRO", "PRO_ID=" + proId, null);
    }

    @Override
    long update(Object o) {
        PatientForPro patientForPro = (PatientForPro) o;
        return this.updateRow("PATIENT_FOR_PRO", "ID=" + patientForPro.getId(), toContentValues(patientForPro));
    }

    @Override
    long save(Object o) {
        PatientForPro patientForPro = (PatientForPro) o;
        PatientForPro patientForProExists = this.findById(patientForPro.getId());
        if (patientForProExists == null) {
            return this.insert(patientForPro);
        } else {
            return this.update(patientForPro);
        }
    }
}
