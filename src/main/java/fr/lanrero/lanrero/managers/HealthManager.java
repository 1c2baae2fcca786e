/*
 * Data access for HEALTH rows, following the same pattern as EventManager. Every read joins
 * HEALTH_FILE and groups by health ID, so each entry carries its file count, which fromCursor
 * stores on the model. searchByFilters narrows a patient's entries by exact timestamp, type,
 * visibility and event, with 0 meaning "no filter" for each. Writes go through the base class's
 * insertRow and updateRow, and save chooses between them after looking the ID up.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Health;

import java.util.ArrayList;
import java.util.List;

public class HealthManager extends AbstractDao {


    /**
     * Works only on cursors from this class's queries, because only they add the HEALTH_FILE_COUNT
     * column.
     */
    Health fromCursor(Cursor cursor) {
        Health health;
        // Read the row's columns
        long healthId = cursor.getLong(cursor.getColumnIndex("ID"));
        long healthTimestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        long healthTypeId = cursor.getLong(cursor.getColumnIndex("TYPE_ID"));
        String healthDesc = cursor.getString(cursor.getColumnIndex("DESC"));
        long healthVisibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        long healthEventId = cursor.getLong(cursor.getColumnIndex("EVENT_ID"));
        long healthPatientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
        int healthFileCount = cursor.getInt(cursor.getColumnIndex("HEALTH_FILE_COUNT"));
        health = new Health();
        health.setId(healthId);
        health.setTimestamp(healthTimestamp);
        health.setTypeId(healthTypeId);
        health.setDesc(healthDesc);
        health.setVisibilityId(healthVisibilityId);
        health.setEventId(healthEventId);
        health.setPatientId(healthPatientId);
        health.setCountHealthFile(healthFileCount);
        return health;
    }
    @Override
    ContentValues toContentValues(Object object) {
        Health health = (Health) object;
        ContentValues values = new ContentValues();
        values.put("ID", health.getId());
        values.put("TIMESTAMP", health.getTimestamp());
        values.put("TYPE_ID", health.getTypeId());
        values.put("DESC", health.getDesc());
        values.put("VISIBILITY_ID", health.getVisibilityId());
        values.put("EVENT_ID", health.getEventId());
        values.put("PATIENT_ID", health.getPatientId());
        return values;
    }

    Health findById(long id) {
        Health health = null;
        // The outer join keeps entries that have no files, and COUNT over HEALTH_FILE.HEALTH_ID
        // skips the resulting NULLs, which gives those entries a count of 0.
        String sql = "SELECT " +
                "HEALTH.*, " +
                "COUNT (HEALTH_FILE.HEALTH_ID) AS HEALTH_FILE_COUNT " +
                "FROM HEALTH " +
                "LEFT OUTER JOIN HEALTH_FILE on HEALTH.ID=HEALTH_FILE.HEALTH_ID " +
                "WHERE HEALTH.ID=" + id + " " +
                "GROUP BY HEALTH.ID";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        health = fromCursor(cursor);
        cursor.close();
        return health;
    }

    List<Health> findByPatientId(long patientId) {
        List<Health> healthList = new ArrayList<>();
        // Newest first; a patient with no entries yields an empty list.
        String sql = "SELECT " +
                "HEALTH.*, " +
                "COUNT (HEALTH_FILE.HEALTH_ID) AS HEALTH_FILE_COUNT " +
                "FROM HEALTH " +
                "LEFT OUTER JOIN HEALTH_FILE on HEALTH.ID=HEALTH_FILE.HEALTH_ID " +
                "WHERE HEALTH.PATIENT_ID=" + patientId + " " +
                "GROUP BY HEALTH.ID ORDER BY HEALTH.TIMESTAMP DESC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Health health = fromCursor(cursor);
                healthList.add(health);
            }
            cursor.close();
            return healthList;
        } else {
            return healthList;
        }
    }

    /**
     * A zero argument drops its condition, so no field can be filtered on the value 0 itself. For
     * example, patientId 7, typeId 2, eventId 5 and the rest 0 give WHERE HEALTH.PATIENT_ID=7 AND
     * HEALTH.TYPE_ID=2 AND HEALTH.EVENT_ID=5. The timestamp test is an exact match, not a range.
     */
    List<Health> searchByFilters(long patientId, long timeStamp, long typeId, long visibilityId, long eventId) {
        List<Health> healthList = new ArrayList<>();
        // The leading space before GROUP BY is needed because the last appended condition ends
        // without one.
        String sql = "SELECT " +
                "HEALTH.*, " +
                "COUNT (HEALTH_FILE.HEALTH_ID) AS HEALTH_FILE_COUNT " +
                "FROM HEALTH " +
                "LEFT OUTER JOIN HEALTH_FILE on HEALTH.ID=HEALTH_FILE.HEALTH_ID " +
                "WHERE HEALTH.PATIENT_ID=" + patientId +
                (timeStamp == 0 ? "" : " AND HEALTH.TIMESTAMP=" + timeStamp) +
                (typeId == 0 ? "" : " AND HEALTH.TYPE_ID=" + typeId) +
                (visibilityId == 0 ? "" : " AND HEALTH.VISIBILITY_ID=" + visibilityId) +
                (eventId == 0 ? "" : " AND HEALTH.EVENT_ID=" + eventId) +
                " GROUP BY HEALTH.ID" +
                " ORDER BY HEALTH.TIMESTAMP DESC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Health health = fromCursor(cursor);
                healthList.add(health);
            }
            cursor.close();
            return healthList;
        } else {
            return healthList;
        }
    }

    @Override
    long save(Object object) {
        Health health = (Health) object;
        // Runs the full join query only to learn whether the ID exists; a miss inserts and a hit
        // updates.
        Health healthFromDb = this.findById(health.getId());
        if (healthFromDb == null) {
            return insert(object);
        } else {
            return update(object);
        }
    }

    @Override
    long insert(Object object) {
        return insertRow("HEALTH", this.toContentValues(object));
    }

    @Override
    long update(Object object) {
        Health health = (Health) object;
        return this.updateRow("HEALTH", "ID=" + health.getId(), this.toContentValues(object));
    }

    /**
     * With foreign-key enforcement on, the cascades also remove the entry's HEALTH_FILE rows and
     * their HEALTH_IMG pages.
     */
    int deleteById(long id) {
        return DatabaseHelper.getInstance().getDatabase().delete("HEALTH", "ID=" + id, null);
    }

    /**
     * Removes every entry tied to one event and returns how many went; entries whose EVENT_ID is
     * NULL never match.
     */
    int deleteByEventId(long eventId) {
        return DatabaseHelper.getInstance().getDatabase().delete("HEALTH", "EVENT_ID=" + eventId, null);
    }

}
