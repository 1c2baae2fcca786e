/*
 * Keeps Speciality reference rows (ID and NAME) in the SPECIALITY table. It can look them up by
 * id, return all of them, fetch a list of ids, or join with PRO_SPECIALITY to get one
 * professional's specialities. save checks findById and then inserts or updates, so reloading the
 * same id does not add a second row.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Speciality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class SpecialityDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object object) {
        Speciality speciality = (Speciality)object;
        ContentValues values = new ContentValues();
        values.put("ID",speciality.getId());
        values.put("NAME", speciality.getName());
        return values;
    }
    Speciality findById(long id) {
        // Returns null when no speciality has this id, closing the cursor either way.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SPECIALITY", null, "ID=" + id , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            Speciality speciality = fromCursor(cursor);
            cursor.close();
            return speciality;
        }
        if( cursor != null )
            cursor.close();
        return null;
    }
    Speciality fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        return new Speciality(id, name);
    }
    List<Speciality> findAll() {
        List<Speciality> specialities = new ArrayList<Speciality>();
        // Sorted by NAME ASC without NOCASE, so the ordering is case-sensitive, unlike the
        // emergency-health lists.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SPECIALITY", null, null, null, null, null, "NAME ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                specialities.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return specialities;
    }
    /**
     * For example, ids [2, 5] become the clause ID IN(2,5). Returning early on an empty list
     * avoids substring(0, -1). The result follows name order, not the order of the input list.
     */
    List<Speciality> findByIds(List<Long> ids) {
        List<Speciality> specialities = new ArrayList<Speciality>();
        if( ids.size() == 0 )
            return specialities;

        StringBuilder idStringBuilder = new StringBuilder();
        for (Long id : ids) {
            idStringBuilder.append(id).append(",");
        }
        String idsString = idStringBuilder.substring(0, idStringBuilder.length() -1);

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("SPECIALITY", null, "ID IN(" + idsString + ")", null, null, null, "NAME ASC");
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                specialities.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return specialities;
    }
    @Override
    long insert(Object object) {
        return insertRow("SPECIALITY", toContentValues(object));
    }
    LinkedHashMap<Long, Speciality> findByProId(long proId) {
        LinkedHashMap<Long, Speciality> specialities = new LinkedHashMap<Long, Speciality>();
        // Joins each speciality to its PRO_SPECIALITY links on ID=SPECIALITY_ID and keeps only the
        // links for this pro.
        String query = "SELECT * from SPECIALITY INNER JOIN PRO_SPECIALITY ON (ID=SPECIALITY_ID) WHERE PRO_ID=" + proId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                Speciality speciality = fromCursor(cursor);
                // Keyed by speciality id; the LinkedHashMap keeps the name order from the query.
                specialities.put(speciality.getId(), speciality);
            }
            cursor.close();
        }
        return specialities;
    }
    @Override
    long update(Object object) {
        return updateRow("SPECIALITY", "ID=" + ((Speciality) object).getId(), toContentValues(object));
    }

    @Override
    long save(Object object) {
        // Upsert keyed on id: an existing row is updated rather than inserted again.
        Speciality speciality = (Speciality)object;
        if( findById(speciality.getId()) == null )
            return insert(speciality);
        else
            return update(speciality);
    }
}
