/*
 * Reuses HealthFileManager's row mapping to keep health files in the separate HEALTH_FILE_TEMP
 * table, which dropTempTable removes as a whole.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HealthFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes to and reads from HEALTH_FILE_TEMP only through insert and findByHealthId. Every other
 * inherited method, including save's existence check, still works on HEALTH_FILE.
 */
class TempHealthFileManager extends HealthFileManager {

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_FILE_TEMP", toContentValues(o));
    }

    /**
     * IF EXISTS makes a second call harmless. After the drop, insert and findByHealthId need the
     * table to exist again.
     */
    void dropTempTable() {
        DatabaseHelper.getInstance().getDatabase().execSQL("DROP TABLE IF EXISTS HEALTH_FILE_TEMP");
    }

    @Override
    List<HealthFile> findByHealthId(long healthId) {
        List<HealthFile> healthFiles = new ArrayList<HealthFile>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // Same query as the parent's findByHealthId, run against HEALTH_FILE_TEMP. With no ORDER
        // BY, rows come back in whatever order SQLite returns them.
        Cursor cursor = db.query("HEALTH_FILE_TEMP",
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
}
