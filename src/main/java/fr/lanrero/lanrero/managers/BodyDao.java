/*
 * Maps Body models, an id and a name, to and from the BODY table. Rows are read by id or as a
 * name-sorted list through fromCursor, and save chooses insert or update by first checking with
 * findById whether the id exists.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Body;

import java.util.ArrayList;
import java.util.List;

class BodyDao extends AbstractDao {
    @Override
    ContentValues toContentValues(Object model) {
        Body body = (Body) model;
        ContentValues values = new ContentValues();

        values.put("ID", body.getId());
        values.put("NAME", body.getName());

        return values;
    }

    Body findById(long id) {
        // The id is concatenated into the WHERE clause; null is returned when no row matches, with
        // the cursor closed either way.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("BODY", null, "ID=" + id, null, null,null,null);

        Body body;
        if (cursor != null && cursor.moveToFirst()) {
            body = fromCursor(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            body = null;
        }

        return body;
    }

    /**
     * Reads the row at the cursor's current position; the caller moves and closes the cursor.
     */
    Body fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));

        return new Body(id, name);
    }

    List<Body> findAll() {
        List<Body> list = new ArrayList<>();
        // Sorted by NAME ascending; an empty table gives an empty list.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("BODY", null, null, null,null,null,"NAME ASC");

        if (cursor != null) {
            while(cursor.moveToNext()) {
                Body body = fromCursor(cursor);
                list.add(body);
            }
            cursor.close();
        }
        return list;
    }

    @Override
    long insert(Object model) {
        ContentValues contentValues = toContentValues(model);
        return super.insertRow("BODY", contentValues);
    }

    @Override
    long update(Object model) {
        Body body = (Body) model;
        ContentValues contentValues = toContentValues(body);
        // Returns the count of rows changed, 0 when the id is missing.
        return super.updateRow("BODY", "ID=" + body.getId(), contentValues);
    }

    @Override
    long save(Object model) {
        Body body = (Body) model;
        Body db_b = findById(body.getId());
        // A body whose id is not found is inserted under that same id, since toContentValues
        // writes ID.
        return (db_b == null) ? insert(body) : update(body);
    }
}
