/*
 * Reads and writes EVENT rows in the database held by DatabaseHelper, turning rows into Event
 * models and back. Both queries left-join HEALTH and group by event, so each event arrives with
 * the number of health entries that point at it, and fromCursor copies that count onto the model.
 * save chooses between insert and update by looking the ID up with findById first.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Event;

import java.util.ArrayList;
import java.util.List;

public class EventManager extends AbstractDao {


    /**
     * Expects a cursor from findById or findByPatientId, because only those queries produce the
     * HEALTH_COUNT column; on any other cursor getColumnIndex returns -1.
     */
    Event fromCursor(Cursor cursor) {
        Event event;
        // Read the row's columns
        long eventId = cursor.getLong(cursor.getColumnIndex("ID"));
        long eventTimestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        String eventTitle = cursor.getString(cursor.getColumnIndex("TITLE"));
        String eventDesc = cursor.getString(cursor.getColumnIndex("DESC"));
        long eventPatientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
        int countHealth = cursor.getInt(cursor.getColumnIndex("HEALTH_COUNT"));

        event = new Event(eventId, eventTimestamp, eventTitle, eventDesc, eventPatientId);
        event.setCountHealth(countHealth);

        return event;
    }

    @Override
    ContentValues toContentValues(Object object) {
        Event event = (Event) object;
        ContentValues values = new ContentValues();
        values.put("ID", event.getId());
        values.put("TIMESTAMP", event.getTimestamp());
        values.put("TITLE", event.getTitle());
        values.put("DESC", event.getDesc());
        values.put("PATIENT_ID", event.getPatientId());
        return values;
    }

    Event findById(long id) {
        Event event = null;
        // COUNT over the joined HEALTH column ignores the NULLs that the outer join produces. An
        // event with no health entries therefore gets 0, one with three gets 3, and GROUP BY folds
        // the joined rows back to one row per event.
        String sql = "SELECT " +
                "EVENT.*, " +
                "COUNT (HEALTH.EVENT_ID) AS HEALTH_COUNT " +
                "FROM EVENT " +
                "LEFT OUTER JOIN HEALTH on EVENT.ID=HEALTH.EVENT_ID " +
                "WHERE EVENT.ID=" + id + " " +
                "GROUP BY EVENT.ID";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        event = fromCursor(cursor);
        cursor.close();
        return event;
    }

    List<Event> findByPatientId(long patientId) {
        List<Event> eventList = new ArrayList<>();
        // Newest events come first; a patient with no events gets an empty list, not null.
        String sql = "SELECT " +
                "EVENT.*, " +
                "COUNT (HEALTH.EVENT_ID) AS HEALTH_COUNT " +
                "FROM EVENT " +
                "LEFT OUTER JOIN HEALTH on EVENT.ID=HEALTH.EVENT_ID " +
                "WHERE EVENT.PATIENT_ID=" + patientId + " " +
                "GROUP BY EVENT.ID ORDER BY EVENT.TIMESTAMP DESC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = fromCursor(cursor);
                eventList.add(event);
            }
            cursor.close();
            return eventList;
        } else {
            return eventList;
        }
    }

    @Override
    long save(Object object) {
        Event event = (Event) object;
        // Tests existence by ID: a miss inserts and a hit rewrites the row, so the ID must be set
        // before saving.
        Event eventFromDb = this.findById(event.getId());
        if (eventFromDb == null) {
            return insert(object);
        } else {
            return update(object);
        }
    }

    @Override
    long insert(Object object) {
        return insertRow("EVENT", this.toContentValues(object));
    }

    @Override
    long update(Object object) {
        Event event = (Event) object;
        return this.updateRow("EVENT", "ID=" + event.getId(), this.toContentValues(object));
    }

    /**
     * Returns the number of rows removed. The event's HEALTH rows keep their EVENT_ID unless
     * HealthManager.deleteByEventId is also called.
     */
    int deleteById(long id) {
        return DatabaseHelper.getInstance().getDatabase().delete("EVENT", "ID=" + id, null);
    }

    int deleteByPatientId(long patientId) {
        return DatabaseHelper.getInstance().getDatabase().delete("EVENT", "PATIENT_ID=" + patientId, null);
    }

}
