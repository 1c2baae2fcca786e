/*
 * Maps Activity models to and from rows of the ACTIVITY table and runs its id and patient lookups,
 * deletes and writes. fromCursor reads the row at the cursor's position for both the single and
 * the list queries, and toContentValues supplies the columns for insert and update. save checks
 * findById to choose between insert and update, keeping the model's own id either way.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Activity;

import java.util.ArrayList;
import java.util.List;

class ActivityDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object model) {
        // The cast throws ClassCastException for any model that is not an Activity.
        Activity activity = (Activity) model;
        ContentValues values = new ContentValues();

        values.put("ID", activity.getId());
        values.put("FIRST_NAME", activity.getFirstName());
        values.put("LAST_NAME", activity.getLastName());
        values.put("PHONE", activity.getPhone());
        values.put("TIMESTAMP", activity.getTimestamp());
        values.put("ACCESS_TYPE_ID", activity.getAccessTypeId());
        values.put("VISIBILITY_ID", activity.getVisibilityId());
        values.put("IP", activity.getIp());
        values.put("CITY", activity.getCity());
        values.put("COUNTRY", activity.getCountry());
        values.put("CODE_PATIENT", activity.getCodePatient());
        // The boolean is read back in fromCursor as an int, where any value above 0 counts as
        // true.
        values.put("IS_DOCTOR", activity.isDoctor());
        values.put("PATIENT_ID", activity.getPatientId());

        return values;
    }

    /**
     * Returns null when no row matches.
     */
    Activity findById(long id) {
        // A null column list selects every column; the id is concatenated, so id 12 gives "ID=12".
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACTIVITY", null, "ID=" + id, null, null,null,null);

        Activity activity;
        // An empty result makes moveToFirst false and the method returns null; the cursor is
        // closed on both branches.
        if (cursor != null && cursor.moveToFirst()) {
            activity = fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            activity = null;
        }

        return activity;
    }

    /**
     * Columns are looked up by name, so the cursor must contain each one read here; the caller
     * positions and closes it.
     */
    Activity fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        long accessTypeId = cursor.getLong(cursor.getColumnIndex("ACCESS_TYPE_ID"));
        long visibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        String ip = cursor.getString(cursor.getColumnIndex("IP"));
        String city = cursor.getString(cursor.getColumnIndex("CITY"));
        String country = cursor.getString(cursor.getColumnIndex("COUNTRY"));
        String codePatient = cursor.getString(cursor.getColumnIndex("CODE_PATIENT"));
        boolean isDoctor = (cursor.getInt(cursor.getColumnIndex("IS_DOCTOR")) > 0);
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));

        return new Activity(id, firstName, lastName, phone, timestamp, accessTypeId, visibilityId, ip, city, country, codePatient, isDoctor, patientId);
    }

    @Override
    long insert(Object model) {
        ContentValues contentValues = toContentValues(model);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return super.insertRow("ACTIVITY", contentValues);
    }

    List<Activity> findByPatientId(long patientId) {
        List<Activity> list = new ArrayList<>();
        // Sorted by TIMESTAMP descending, so the row with the largest timestamp comes first; an
        // empty list results when the patient has none.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACTIVITY", null, "PATIENT_ID=" + patientId, null,null,null,"TIMESTAMP DESC");

        if (cursor != null) {
            while(cursor.moveToNext()) {
                Activity activity = fromCursor(cursor);
                list.add(activity);
            }
            cursor.close();
        }
        return list;
    }

    int deleteByPatientId(long patientId) {
        // Removes every activity of the patient and returns how many rows went.
        return DatabaseHelper.getInstance().getDatabase().delete("ACTIVITY", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long update(Object model) {
        Activity activity = (Activity) model;
        ContentValues contentValues = toContentValues(activity);
        return super.updateRow("ACTIVITY", "ID=" + activity.getId(), contentValues);
    }

    @Override
    long save(Object model) {
        Activity activity = (Activity) model;
        Activity db_a = findById(activity.getId());
        // An id absent from the table is inserted under that same id, since toContentValues writes
        // ID.
        return (db_a == null) ? insert(activity) : update(activity);
    }
}
