/*
 * Shared table access for patient emergency health items, whose rows are identified by the pair
 * PATIENT_ID and ID and carry a VISIBILITY_ID. Subclasses only supply the table name, and every
 * query here is built against it. save picks insert or update by first looking the row up with
 * findByPatientAndId.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.PatientEmergencyHealth;

/**
 * Access to patient emergency health items table
 *
 */
abstract class PatientEmergencyHealthTable extends AbstractDao {
    /**
     * Delete all rows of a patient
     */
    int deleteByPatientId(long patientId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Returns the number of rows removed, 0 when the patient has none.
        return db.delete(getTableName(), "PATIENT_ID=" + patientId, null);
    }

    /**
     * Create content values from a patient emergency health object
     */
    @Override
    ContentValues toContentValues(Object object) {
        PatientEmergencyHealth item = (PatientEmergencyHealth) object;
        ContentValues values = new ContentValues();
        values.put("ID", item.getId());
        values.put("PATIENT_ID", item.getPatientId());
        values.put("VISIBILITY_ID", item.getVisibilityId());
        return values;
    }

    /**
     * Returns the first row matching both ids, or null when none matches or no cursor comes back;
     * the cursor is closed on both paths.
     */
    PatientEmergencyHealth findByPatientAndId(long patientId, long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        Cursor cursor = db.query(getTableName(), null, "PATIENT_ID=" + patientId + " AND ID="+ id, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            PatientEmergencyHealth item = fromCursor(cursor);
            cursor.close();
            return item;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Create a patient emergency health object from a cursor
     */
    PatientEmergencyHealth fromCursor(Cursor cursor) {
        // Reads back the same three columns that toContentValues writes.
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
        long visibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        return new PatientEmergencyHealth(id, patientId, visibilityId);
    }

    /**
     * Retrieve table name
     */
    abstract String getTableName();

    @Override
    long insert(Object object) {
        return insertRow(getTableName(), toContentValues(object));
    }

    @Override
    long update(Object object) {
        PatientEmergencyHealth item = (PatientEmergencyHealth) object;
        // Matches on both PATIENT_ID and ID, so an item with the same id under another patient is
        // not touched.
        return updateRow(getTableName(), "PATIENT_ID=" + item.getPatientId() + " AND ID=" + item.getId(), toContentValues(object));
    }

    /**
     * Upsert, e.g. for patient 5 and item 12 with no stored row, insert runs; otherwise that row
     * is updated in place. Returns the result of whichever call ran.
     */
    @Override
    long save(Object object) {
        PatientEmergencyHealth item = (PatientEmergencyHealth) object;
        if (findByPatientAndId(item.getPatientId(), item.getId()) == null) {
            return insert(item);
        } else {
            return update(item);
        }
    }

}
