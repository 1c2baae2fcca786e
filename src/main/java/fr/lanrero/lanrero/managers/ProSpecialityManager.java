/*
 * Stores links between a PRO_ID and a SPECIALITY_ID in PRO_SPECIALITY, and each row holds only
 * that pair. findByIds, update and save all match on both ids together. deleteByProId removes
 * every link of one PRO_ID at once.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.ProSpeciality;

class ProSpecialityManager extends AbstractDao {
    int deleteByProId(long proId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // delete returns how many links were removed, which is 0 when the PRO_ID had none.
        int count = db.delete("PRO_SPECIALITY", "PRO_ID=" + proId, null);
        return count;
    }

    @Override
    ContentValues toContentValues(Object o) {
        ProSpeciality proSpeciality = (ProSpeciality) o;
        ContentValues values = new ContentValues();
        values.put("PRO_ID", proSpeciality.getProId());
        values.put("SPECIALITY_ID", proSpeciality.getSpecialityId());
        return values;
    }

    ProSpeciality findByIds(long proId, long specialityId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Both ids are longs joined with AND, as in PRO_ID=3 AND SPECIALITY_ID=7, so a row is
        // found only when both values match.
        Cursor cursor = db.query("PRO_SPECIALITY", null, "PRO_ID=" + proId + " AND SPECIALITY_ID=" + specialityId, null, null, null, null);
        ProSpeciality proSpeciality = null;
        if (cursor != null && cursor.moveToFirst()) {
            proSpeciality = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return proSpeciality;
    }

    ProSpeciality fromCursor(Cursor cursor) {
        long proId = cursor.getLong(cursor.getColumnIndex("PRO_ID"));
        long specialityId = cursor.getLong(cursor.getColumnIndex("SPECIALITY_ID"));

        return new ProSpeciality(
            proId,
            specialityId
        );
    }

    @Override
    long insert(Object o) {
        return this.insertRow("PRO_SPECIALITY", toContentValues(o));
    }

    @Override
    long update(Object o) {
        ProSpeciality proSpeciality = (ProSpeciality) o;
        // The WHERE clause uses the same two columns that toContentValues writes, so an update
        // rewrites the row with the values it already holds.
        return this.updateRow("PRO_SPECIALITY",
            "PRO_ID=" + proSpeciality.getProId() +
                " AND SPECIALITY_ID=" + proSpeciality.getSpecialityId(),
            toContentValues(proSpeciality));
    }

    @Override
    long save(Object o) {
        ProSpeciality proSpeciality = (ProSpeciality) o;
        // Saving a pair that is already stored leaves its row as it was, while a new pair gets a
        // new row.
        ProSpeciality ddb = findByIds(proSpeciality.getProId(), proSpeciality.getSpecialityId());
        if (ddb == null) {
            return insert(proSpeciality);
        }
        return update(proSpeciality);
    }

}
