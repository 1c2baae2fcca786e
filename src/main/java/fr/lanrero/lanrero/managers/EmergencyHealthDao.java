/*
 * Base class for the DAOs that keep EmergencyHealth rows, with columns ID, NAME, VISIBILITY_ID and
 * HIDDEN, in a table each subclass names through getTableName. Writes go through save, which calls
 * findById and then chooses insert or update. Reads turn each cursor row into an object with
 * fromCursor. Every query runs on the database held by the DatabaseHelper singleton.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

abstract class EmergencyHealthDao extends AbstractDao {

    /**
     * Each subclass returns its own table name here. All queries in this class use it, except
     * findByIds, which takes the table as a parameter.
     */
    abstract String getTableName();

    @Override
    ContentValues toContentValues(Object object) {
        EmergencyHealth emergencyHealth = (EmergencyHealth)object;
        ContentValues values = new ContentValues();
        values.put("ID",emergencyHealth.getId());
        values.put("NAME", emergencyHealth.getName());
        values.put("VISIBILITY_ID", emergencyHealth.getVisibilityId());
        values.put("HIDDEN", emergencyHealth.isHidden());
        return values;
    }
    EmergencyHealth findById(long id) {
        // Returns null when no row has this id. The cursor is closed on both paths.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query(getTableName(), null, "ID=" + id , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            EmergencyHealth emergencyHealth = fromCursor(cursor);
            cursor.close();
            return emergencyHealth;
        }
        if( cursor != null )
            cursor.close();
        return null;
    }
    EmergencyHealth fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long visibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        // Any positive stored value counts as hidden; zero counts as visible.
        boolean hidden = cursor.getInt(cursor.getColumnIndex("HIDDEN"))>0;
        return new EmergencyHealth(id, name, visibilityId, hidden);
    }
    /**
     * Looks up the reference rows for a patient's link objects. For example, links with ids 3 and
     * 7 produce "3,7,", which is trimmed to the clause ID IN(3,7). The early return on an empty
     * list also avoids calling substring(0, -1) on an empty builder. Results come back sorted by
     * name, ignoring case, and the LinkedHashMap keeps that order. Duplicate link ids collapse
     * into one entry.
     */
    LinkedHashMap<Long, EmergencyHealth> findByIds(String tableName, List<PatientEmergencyHealth> emergencyHealths) {
        LinkedHashMap<Long, EmergencyHealth> items = new LinkedHashMap<Long, EmergencyHealth>();
        if( emergencyHealths.size() == 0 )
            return items;

        StringBuilder idStringBuilder = new StringBuilder();
        for (PatientEmergencyHealth emergencyHealth : emergencyHealths) {
            idStringBuilder.append(emergencyHealth.getId()).append(",");
        }
        String idsString = idStringBuilder.substring(0, idStringBuilder.length() -1);

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query(tableName, null, "ID IN(" + idsString + ")", null, null, null, "NAME COLLATE NOCASE ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                items.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return items;
    }
    @Override
    long insert(Object object) {
        return insertRow(getTableName(), toContentValues(object));
    }
    // Entries with the emergency visibility come first, followed by all others
    List<EmergencyHealth> findAll() {
        List<EmergencyHealth> items = new ArrayList<EmergencyHealth>();
        // Both queries compare against the same visibility id, looked up from
        // ReferenceDataManager, so the two groups split the rows on that one value.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query(getTableName(), null, "VISIBILITY_ID=" + ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.EMERGENCY), null, null, null, "NAME COLLATE NOCASE ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                items.add(fromCursor(cursor));
            }
            cursor.close();
        }
        // The second query uses <> to gather the remaining rows. It is also sorted by name,
        // ignoring case, and is appended after the first group.
        cursor = DatabaseHelper.getInstance().getDatabase().query(getTableName(), null, "VISIBILITY_ID<>" + ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.EMERGENCY), null, null, null, "NAME COLLATE NOCASE ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                items.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return items;
    }
    @Override
    long update(Object object) {
        // The update is matched on ID alone, so every column in toContentValues, including ID, is
        // overwritten with the object's values.
        return updateRow(getTableName(), "ID=" + ((EmergencyHealth)object).getId(), toContentValues(object));
    }
    @Override
    long save(Object object) {
        EmergencyHealth emergencyHealth = (EmergencyHealth)object;
        // Acts as an upsert keyed on id: an id already in the table is updated instead of inserted
        // a second time.
        if( findById(emergencyHealth.getId()) == null )
            return insert(emergencyHealth);
        else
            return update(emergencyHealth);
    }
}
