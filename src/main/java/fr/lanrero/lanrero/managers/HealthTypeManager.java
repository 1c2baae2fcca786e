/*
 * Reads and writes HEALTH_TYPE rows as HealthType objects through the shared database. fromCursor
 * and toContentValues convert between rows and objects. findAll lists every type by name, and save
 * looks the ID up with findById, then inserts or updates.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HealthType;

import java.util.ArrayList;
import java.util.List;

class HealthTypeManager extends AbstractDao {

    /**
     * Null when the cursor is null or when no row has this ID.
     */
    HealthType findById(long id) {
        HealthType healthType = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HEALTH_TYPE",
                null, "ID=" + id,
                null,null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                healthType = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return healthType;
    }

    /**
     * Requires the cursor to already be positioned on a row, since each column is read by name
     * from the current row.
     */
    HealthType fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        String key = cursor.getString(cursor.getColumnIndex("KEY"));

        return new HealthType(id, name, key);
    }

    @Override
    ContentValues toContentValues(Object o) {

        HealthType type = (HealthType) o;

        ContentValues values = new ContentValues();
        // ID is part of the values. Insert therefore writes the object's own ID, and update
        // rewrites the ID column with the same value it filters on.
        values.put("ID", type.getId());
        values.put("NAME", type.getName());
        values.put("KEY", type.getKey());

        return values;
    }

    /**
     * Returns all types sorted by NAME ascending, or an empty list when the table has no rows.
     */
    List<HealthType> findAll() {

        List<HealthType> healthTypes = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HEALTH_TYPE",
                null, null,
                null,null,null,"NAME ASC");

        if (cursor != null) {

            while (cursor.moveToNext()) {
                healthTypes.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return healthTypes;

    }

    @Override
    long insert(Object o) {
        return super.insertRow("HEALTH_TYPE", toContentValues(o));
    }

    @Override
    long update(Object o) {
        HealthType type = (HealthType) o;
        return super.updateRow("HEALTH_TYPE", "ID=" + type.getId(), toContentValues(type));
    }

    /**
     * Inserts when findById finds no row with this ID, and updates the existing row otherwise.
     */
    @Override
    long save(Object o) {
        HealthType type = (HealthType) o;
        HealthType ejb = findById(type.getId());
        if (ejb == null) {
            return insert(type);
        } else {
            return update(type);
        }
    }
}
