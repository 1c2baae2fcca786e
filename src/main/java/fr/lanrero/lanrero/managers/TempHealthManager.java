/*
 * Runs HealthManager's health mapping against the separate HEALTH_TEMP table. findFiltered reads
 * temp healths together with a count of their temp files, insert writes to HEALTH_TEMP, and
 * dropTempTable removes it.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.Health;

import java.util.ArrayList;
import java.util.List;

class TempHealthManager extends HealthManager {

    // A filter value of 0 means that filter is not applied
    List<Health> findFiltered(long timestamp, long typeId, long visibilityId, long eventId) {

        List<Health> healths = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // WHERE 1=1 lets each active filter start with AND. For example, with timestamp 0 and
        // typeId 5 only " AND HEALTH_TEMP.TYPE_ID=5" is added. The LEFT OUTER JOIN keeps healths
        // that have no temp file, and because COUNT skips their NULL HEALTH_ID, their
        // HEALTH_FILE_COUNT is 0. GROUP BY gives one row per health, newest TIMESTAMP first.
        final String SQL_GET_HEALTHS_FILTERED_TEMP = "SELECT HEALTH_TEMP.*, COUNT (HEALTH_FILE_TEMP.HEALTH_ID) AS HEALTH_FILE_COUNT " +
                "FROM HEALTH_TEMP " +
                "LEFT OUTER JOIN HEALTH_FILE_TEMP on HEALTH_TEMP.ID=HEALTH_FILE_TEMP.HEALTH_ID " +
                "WHERE 1=1 " +
                ((timestamp == 0) ? "" : " AND HEALTH_TEMP.TIMESTAMP=" + timestamp) +
                ((typeId == 0) ? "" : " AND HEALTH_TEMP.TYPE_ID=" + typeId) +
                ((visibilityId == 0) ? "" : " AND HEALTH_TEMP.VISIBILITY_ID=" + visibilityId) +
                ((eventId == 0) ? "" : " AND HEALTH_TEMP.EVENT_ID=" + eventId) +
                " GROUP BY HEALTH_TEMP.ID" +
                " ORDER BY HEALTH_TEMP.TIMESTAMP DESC";

        Cursor cursor = db.rawQuery(SQL_GET_HEALTHS_FILTERED_TEMP,null );

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healths.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healths;
    }

    /**
     * IF EXISTS makes a repeated drop harmless. Later reads of HEALTH_TEMP need the table to exist
     * again.
     */
    void dropTempTable() {
        DatabaseHelper.getInstance().getDatabase().execSQL("DROP TABLE IF EXISTS HEALTH_TEMP");
    }

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_TEMP", toContentValues(o));
    }
}
