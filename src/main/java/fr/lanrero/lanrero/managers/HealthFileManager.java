/*
 * Maps rows of the HEALTH_FILE table to HealthFile objects and back, using the shared database
 * from DatabaseHelper. Reads run query or rawQuery, and fromCursor turns each row into a
 * HealthFile. Writes build ContentValues with toContentValues and pass them to the inherited
 * insertRow and updateRow. save looks the ID up with findById to choose between insert and update,
 * so insert and update are reached both directly and through save.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HealthFile;

import java.util.ArrayList;
import java.util.List;

public class HealthFileManager extends AbstractDao {

    /**
     * Returns null when the cursor is null and also when no row has this ID. Only the first
     * matching row is read.
     */
    HealthFile findById(long id) {
        HealthFile healthFile = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query
                ("HEALTH_FILE",
                        null, "ID=" + id,
                        null,null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                healthFile = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return healthFile;

    }

    /**
     * Reads each column by name from the cursor's current row, so the caller must move the cursor
     * onto a row first. The third HealthFile argument is always null here, so files read back
     * never carry it.
     */
    HealthFile fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long healthId = cursor.getLong(cursor.getColumnIndex("HEALTH_ID"));

        return new HealthFile(id, name, null, healthId);
    }

    @Override
    ContentValues toContentValues(Object o) {

        HealthFile file = (HealthFile)o;

        ContentValues values = new ContentValues();

        values.put("NAME", file.getName());
        values.put("HEALTH_ID", file.getHealthId());

        return values;
    }

    // Files belonging to healths that have more than three files
    ArrayList<HealthFile> findAll() {

        ArrayList<HealthFile> healthFiles = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // The subquery groups files by HEALTH_ID and keeps groups with more than three IDs. For
        // example, a health with 4 files returns all 4, and a health with 3 files returns none of
        // them.
        final String SQL_GET_FILES_OF_HEALTHS_WITH_MANY_FILES = "SELECT * FROM HEALTH_FILE WHERE HEALTH_ID IN " +
                "(SELECT HEALTH_ID FROM HEALTH_FILE GROUP BY HEALTH_ID HAVING COUNT(ID)>3)";
        Cursor cursor = db.rawQuery(SQL_GET_FILES_OF_HEALTHS_WITH_MANY_FILES, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healthFiles.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healthFiles;

    }

    /**
     * Returns how many rows the delete removed, or 0 when no row has this ID.
     */
    int deleteById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        return db.delete("HEALTH_FILE", "ID=" + id, null);
    }

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_FILE", toContentValues(o));
    }

    @Override
    long update(Object o) {
        HealthFile healthFile = (HealthFile)o;
        return super.updateRow("HEALTH_FILE", "ID=" + healthFile.getId(), toContentValues(healthFile));
    }

    List<HealthFile> findByHealthId(long healthId) {
        List<HealthFile> healthFiles = new ArrayList<HealthFile>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HEALTH_FILE",
                null, "HEALTH_ID=" + healthId,
                null,null,null,null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healthFiles.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healthFiles;
    }

    /**
     * The subquery picks every HEALTH row of the patient, so the count covers the files of all
     * that patient's healths. It is 0 when there are none.
     */
    int countByPatientId(long patientId) {
        String query = "SELECT count(*) FROM HEALTH_FILE " +
                "WHERE HEALTH_ID IN (SELECT ID FROM HEALTH WHERE HEALTH.PATIENT_ID=" + patientId + ")";
        int numRows = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                numRows = cursor.getInt(0);
                cursor.close();
            }
        } else {
            return 0;
        }

        return numRows;
    }

    @Override
    long save(Object o) {
        HealthFile healthFile = (HealthFile) o;
        HealthFile ejb = findById(healthFile.getId());
        if (ejb == null) {
            return insert(healthFile);
        } else {
            return update(healthFile);
        }
    }

}
