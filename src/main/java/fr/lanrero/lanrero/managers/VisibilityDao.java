/*
 * Keeps Visibility rows, with ID, NAME and KEY, in the VISIBILITY table. It supports lookup by id,
 * lookup by a CountryCodes.eVisibility constant through the KEY column, and a full list. save
 * calls findById to choose between insert and update.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Visibility;

import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.List;

class VisibilityDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object object) {
        Visibility visibility = (Visibility)object;
        ContentValues values = new ContentValues();
        values.put("ID",visibility.getId());
        values.put("NAME", visibility.getName());
        values.put("KEY", visibility.getKey());
        return values;
    }
    Visibility findById(long id) {
        // Returns null when no row has this id, closing the cursor either way.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("VISIBILITY", null, "ID=" + id , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            Visibility visibility = fromCursor(cursor);
            cursor.close();
            return visibility;
        }
        if( cursor != null )
            cursor.close();
        return null;
    }
    Visibility fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        String key = cursor.getString(cursor.getColumnIndex("KEY"));
        return new Visibility(id, name, key);
    }
    Visibility findByKey(CountryCodes.eVisibility key) {
        // Compares the KEY column with the enum constant's name in lower case. For example,
        // eVisibility.EMERGENCY becomes the clause KEY='emergency', so stored keys must be lower
        // case to match.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("VISIBILITY", null, "KEY='" + key.name().toLowerCase() + "'" , null, null, null, null);
        if( cursor != null && cursor.moveToFirst() ) {
            Visibility visibility = fromCursor(cursor);
            cursor.close();
            return visibility;
        }
        // Returns null when no row has that key.
        return null;
    }
    List<Visibility> findAll() {
        List<Visibility> visibilities = new ArrayList<Visibility>();
        // No ordering clause is given, so rows come back in whatever order the database returns
        // them.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("VISIBILITY", null, null, null, null, null, null);
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                visibilities.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return visibilities;
    }
    @Override
    long insert(Object object) {
        return insertRow("VISIBILITY", toContentValues(object));
    }
    @Override
    long update(Object object) {
        return updateRow("VISIBILITY", "ID=" + ((Visibility)object).getId(), toContentValues(object));
    }
    @Override
    long save(Object object) {
        // Upsert keyed on id: an existing visibility is overwritten rather than duplicated.
        Visibility visibility = (Visibility)object;
        if( findById(visibility.getId()) == null )
            return insert(visibility);
        else
            return update(visibility);
    }
}
