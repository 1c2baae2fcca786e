/*
 * Reads and writes HOW_MMB rows as HowMMB objects, each made of an ID and a NAME, through the
 * shared database. fromCursor and toContentValues convert rows and objects. findAll returns every
 * row sorted by name, and save looks the ID up first to pick insert or update.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.HowMMB;

import java.util.ArrayList;
import java.util.List;

class HowMMBManager extends AbstractDao {

    /**
     * Null when the cursor is null or when no row has this ID.
     */
    HowMMB findById(long id) {
        HowMMB howMMB = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query
                ("HOW_MMB",
                        null, "ID=" + id,
                        null,null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                howMMB = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return howMMB;

    }

    HowMMB fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));

        return new HowMMB(id, name);
    }


    @Override
    ContentValues toContentValues(Object o) {

        HowMMB howMMB = (HowMMB) o;

        ContentValues values = new ContentValues();
        // ID goes into the values. Insert writes the object's own ID, and update sets the ID
        // column to the same value it filters on.
        values.put("ID", howMMB.getId());
        values.put("NAME", howMMB.getName());

        return values;
    }

    /**
     * Sorted by NAME ascending. The list is empty when the table is.
     */
    List<HowMMB> findAll() {

        List<HowMMB> howMMBS = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("HOW_MMB",
                null, null,
                null,null,null,"NAME ASC");

        if (cursor != null) {

            while (cursor.moveToNext()) {
                howMMBS.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return howMMBS;

    }

    @Override
    long insert(Object o) {
        return super.insertRow("HOW_MMB", toContentValues(o));
    }

    @Override
    long update(Object o) {
        HowMMB howMMB = (HowMMB) o;
        return super.updateRow("HOW_MMB", "ID=" + howMMB.getId(), toContentValues(howMMB));
    }

    /**
     * Inserts when findById finds no row with this ID, and updates that row otherwise.
     */
    @Override
    long save(Object o) {
        HowMMB howMMB = (HowMMB) o;
        HowMMB ejb = findById(howMMB.getId());
        if (ejb == null) {
            return insert(howMMB);
        } else {
            return update(howMMB);
        }
    }

}
