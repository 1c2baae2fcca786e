/*
 * Maps AccessType models to and from the ACCESS_TYPE table, whose rows carry an id, a name and a
 * text key. Lookups go by id, by key or over the whole table, each turning rows into models
 * through fromCursor; save picks insert or update by checking with findById whether the id is
 * already stored.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.AccessType;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.List;

class AccessTypeDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object model) {
        AccessType type = (AccessType) model;
        ContentValues values = new ContentValues();

        values.put("ID", type.getId());
        values.put("NAME", type.getName());
        values.put("KEY", type.getKey());

        return values;
    }

    AccessType findById(long id) {
        // The id is concatenated into the WHERE clause; null is returned when no row matches.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACCESS_TYPE", null, "ID=" + id, null, null,null,null);

        AccessType type;
        if (cursor != null && cursor.moveToFirst()) {
            type = fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            type = null;
        }

        return type;
    }

    AccessType fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        String key = cursor.getString(cursor.getColumnIndex("KEY"));

        return new AccessType(id, name, key);
    }

    AccessType findByKey(CountryCodes.AccessMode mode) {
        // The key is the enum constant's name in lower case, so a constant named FOO queries
        // "KEY='foo'"; null is returned when no row matches.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACCESS_TYPE", null, "KEY='" + mode.name().toLowerCase() + "'", null, null,null,null);

        AccessType type;
        if (cursor != null && cursor.moveToFirst()) {
            type = fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            type = null;
        }

        return type;
    }

    List<AccessType> findAll() {
        List<AccessType> list = new ArrayList<>();
        // With no ORDER BY the list keeps whatever order the query yields; an empty table gives an
        // empty list.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("ACCESS_TYPE", null, null, null,null,null,null);

        if (cursor != null) {
            while(cursor.moveToNext()) {
                AccessType type = fromCursor(cursor);
                list.add(type);
            }
            cursor.close();
        }
        return list;
    }

    @Override
    long insert(Object model) {
        ContentValues contentValues = toContentValues(model);
        return super.insertRow("ACCESS_TYPE", contentValues);
    }

    @Override
    long update(Object model) {
        AccessType type = (AccessType) model;
        ContentValues contentValues = toContentValues(type);
        // The WHERE clause picks the row by the model's own id and returns the number of rows
        // changed.
        return super.updateRow("ACCESS_TYPE", "ID=" + type.getId(), contentValues);
    }

    @Override
    long save(Object model) {
        AccessType type = (AccessType) model;
        AccessType db_t = findById(type.getId());
        // An id absent from the table is inserted with that same id, since toContentValues writes
        // ID.
        return (db_t == null) ? insert(type) : update(type);
    }
}
