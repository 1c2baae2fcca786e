/*
 * Maps Distinguish objects to and from DISTINGUISH rows holding ID and NAME. fromCursor turns the
 * current cursor row into an object. findById and findAll query the shared DatabaseHelper database
 * and close their cursor afterwards. save looks the id up first and then delegates to insert or
 * update, which wrap AbstractDao's insertRow and updateRow with this table name.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Distinguish;

import java.util.ArrayList;
import java.util.List;

class DistinguishManager extends AbstractDao {

    DistinguishManager() {

    }

    @Override
    ContentValues toContentValues(Object object) {

        Distinguish distinguish = (Distinguish) object;

        ContentValues values = new ContentValues();
        // The id goes into the values, so an insert stores the caller's id instead of leaving the
        // table to assign one.
        values.put("ID", distinguish.getId());
        values.put("NAME", distinguish.getName());

        return values;
    }

    Distinguish findById(long distinguishId) {

        Distinguish distinguish = null;
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("DISTINGUISH", null, "ID=" + distinguishId, null, null, null, null);
        if (cursor != null) {

            // Only the first matching row is read; an unknown id leaves the result null, which
            // save takes to mean the row is not stored yet.
            if (cursor.moveToFirst()) {
                distinguish = fromCursor(cursor);
            }

            cursor.close();
        }

        return distinguish;
    }

    Distinguish fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));

        return new Distinguish(id, name);
    }

    List<Distinguish> findAll() {

        List<Distinguish> allDistinguishes = new ArrayList<>();

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("DISTINGUISH", null, null, null, null, null, "NAME ASC");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                allDistinguishes.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return allDistinguishes;

    }

    @Override
    long insert(Object object) {
        return super.insertRow("DISTINGUISH", toContentValues(object));
    }

    @Override
    long update(Object object) {
        // The where clause is built from the same object's id, so the update targets the row
        // matching that id.
        return super.updateRow("DISTINGUISH", "ID=" + ((Distinguish) object).getId(), toContentValues(object));
    }

    @Override
    long save(Object object) {

        long result;

        Distinguish distinguish = (Distinguish) object;

        // Costs one extra query per save: if id 7 has no row, the object is inserted, otherwise
        // its row is updated.
        Distinguish storedDistinguish = findById(distinguish.getId());
        if (storedDistinguish == null) {
            result = insert(distinguish);
        } else {
            result = update(distinguish);
        }

        return result;
    }
}
