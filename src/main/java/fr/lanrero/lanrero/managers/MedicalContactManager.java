/*
 * Reads and writes MEDICAL_CONTACT rows as MedicalContact objects, each made of an ID and a NAME,
 * using the shared database. fromCursor and toContentValues convert between rows and objects.
 * findAll lists contacts by name, and save looks the ID up with findById to choose insert or
 * update.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.MedicalContact;

import java.util.ArrayList;
import java.util.List;

class MedicalContactManager extends AbstractDao {

    /**
     * Null when the cursor is null or when no row has this ID. Only the first matching row is
     * read.
     */
    MedicalContact findById(long id) {
        MedicalContact medicalContact = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query
                ("MEDICAL_CONTACT",
                        null, "ID=" + id,
                        null,null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                medicalContact = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return medicalContact;

    }


    /**
     * The cursor must already sit on a row, because the ID and NAME columns are read by name from
     * that current row.
     */
    MedicalContact fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));

        return new MedicalContact(id, name);
    }

    @Override
    ContentValues toContentValues(Object o) {

        MedicalContact contact = (MedicalContact) o;

        ContentValues values = new ContentValues();
        // ID is part of the values, so insert stores the object's own ID, and update writes back
        // the same ID it filters on.
        values.put("ID", contact.getId());
        values.put("NAME", contact.getName());

        return values;
    }

    /**
     * Sorted by NAME ascending, and empty when the table has no rows.
     */
    List<MedicalContact> findAll() {

        List<MedicalContact> medicalContacts = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query("MEDICAL_CONTACT",
                null, null,
                null,null,null,"NAME ASC");

        if (cursor != null) {

            while (cursor.moveToNext()) {
                medicalContacts.add(fromCursor(cursor));
            }

            cursor.close();
        }

        return medicalContacts;

    }

    @Override
    long insert(Object o) {
        return super.insertRow("MEDICAL_CONTACT", toContentValues(o));
    }

    @Override
    long update(Object o) {
        MedicalContact medicalContact = (MedicalContact) o;
        return super.updateRow("MEDICAL_CONTACT", "ID=" + medicalContact.getId(), toContentValues(medicalContact));
    }

    /**
     * Inserts when findById finds no row with this ID, and updates that row otherwise.
     */
    @Override
    long save(Object o) {
        MedicalContact medicalContact = (MedicalContact) o;
        MedicalContact ejb = findById(medicalContact.getId());
        if (ejb == null) {
            return insert(medicalContact);
        } else {
            return update(medicalContact);
        }
    }

}
