/*
 * Stores a patient's body and pregnancy measurements in the IMC table and converts them to and
 * from Imc objects. fromCursor copies each column into a fresh Imc through its setters, and
 * toContentValues writes those columns back, including ID. findByPatientId picks one entry per
 * patient by SIZE_WEIGHT_TIMESTAMP. deleteByPatientId clears every entry of a patient. save
 * chooses insert or update by looking the ID up first.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.Imc;

class ImcManager extends AbstractDao {

    /**
     * Null when the cursor is null or when no row has this ID.
     */
    Imc findById(long id) {
        Imc imc = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        Cursor cursor = db.query
                ("IMC",
                        null, "ID=" + id,
                        null,null,null,null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imc = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return imc;

    }

    /**
     * Requires the cursor to be on a row. The three flags are stored as integers, and any value
     * above 0 reads as true, so 1 gives true and 0 gives false.
     */
    Imc fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        int sizeCm = cursor.getInt(cursor.getColumnIndex("SIZE_CM"));
        int weightKg = cursor.getInt(cursor.getColumnIndex("WEIGHT_KG"));
        long sizeWeightTimestamp = cursor.getLong(cursor.getColumnIndex("SIZE_WEIGHT_TIMESTAMP"));
        float imcValue = cursor.getFloat(cursor.getColumnIndex("IMC"));
        String bloodGroup = cursor.getString(cursor.getColumnIndex("BLOOD_GROUP"));
        boolean organDonor = cursor.getInt(cursor.getColumnIndex("ORGAN_DONOR")) > 0;
        boolean bloodTransfusion = cursor.getInt(cursor.getColumnIndex("BLOOD_TRANSFUSION")) > 0;
        boolean pregnancy = cursor.getInt(cursor.getColumnIndex("PREGNANCY")) > 0;
        int fetusesCount = cursor.getInt(cursor.getColumnIndex("FETUSES_COUNT"));
        long pregnancyTimestamp = cursor.getLong(cursor.getColumnIndex("PREGNANCY_TIMESTAMP"));
        int amenorrheaWeek = cursor.getInt(cursor.getColumnIndex("AMENORRHEA_WEEK"));
        long visibilityId = cursor.getLong(cursor.getColumnIndex("VISIBILITY_ID"));
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));


        Imc imc = new Imc();
        imc.setId(id);
        imc.setSizeCm(sizeCm);
        imc.setWeightKg(weightKg);
        imc.setSizeWeightTimestamp(sizeWeightTimestamp);
        imc.setImc(imcValue);
        imc.setBloodGroup(bloodGroup);
        imc.setOrganDonor(organDonor);
        imc.setBloodTransfusion(bloodTransfusion);
        imc.setPregnancy(pregnancy);
        imc.setFetusesCount(fetusesCount);
        imc.setPregnancyTimestamp(pregnancyTimestamp);
        imc.setAmenorrheaWeek(amenorrheaWeek);
        imc.setVisibilityId(visibilityId);
        imc.setPatientId(patientId);

        return imc;
    }

    @Override
    ContentValues toContentValues(Object o) {

        Imc imc = (Imc) o;

        ContentValues values = new ContentValues();

        // ID goes into the values, so insert writes the object's own ID rather than leaving it to
        // the table.
        values.put("ID", imc.getId());
        values.put("SIZE_CM", imc.getSizeCm());
        values.put("WEIGHT_KG", imc.getWeightKg());
        values.put("SIZE_WEIGHT_TIMESTAMP", imc.getSizeWeightTimestamp());
        values.put("WEIGHT_KG", imc.getWeightKg());
        values.put("IMC", imc.getImc());
        values.put("BLOOD_GROUP", imc.getBloodGroup());
        // ContentValues stores these Boolean flags as 1 or 0 in SQLite, and fromCursor reads them
        // back with the > 0 test.
        values.put("ORGAN_DONOR", imc.isOrganDonor());
        values.put("BLOOD_TRANSFUSION", imc.isBloodTransfusion());
        values.put("PREGNANCY", imc.isPregnancy());
        values.put("FETUSES_COUNT", imc.getFetusesCount());
        values.put("PREGNANCY_TIMESTAMP", imc.getPregnancyTimestamp());
        values.put("AMENORRHEA_WEEK", imc.getAmenorrheaWeek());
        values.put("VISIBILITY_ID", imc.getVisibilityId());
        values.put("PATIENT_ID", imc.getPatientId());

        return values;
    }

    @Override
    long insert(Object o) {
        return super.insertRow("IMC", toContentValues(o));
    }

    // Latest entry of the patient
    Imc findByPatientId(long patientId) {
        Imc imc = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

        // Rows are sorted by SIZE_WEIGHT_TIMESTAMP descending and only the first one is read, so
        // an older entry is never returned while a newer one exists. Returns null when the patient
        // has no entry.
        Cursor cursor = db.query
                ("IMC",
                        null, "PATIENT_ID=" + patientId,
                        null,null,null,"SIZE_WEIGHT_TIMESTAMP DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imc = fromCursor(cursor);
            }
            cursor.close();
        } else {
            return null;
        }

        return imc;
    }

    /**
     * Removes every IMC row of the patient and returns how many rows were deleted.
     */
    int deleteByPatientId(long patientId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        return db.delete("IMC", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long update(Object o) {
        Imc imc = (Imc) o;
        return super.updateRow("IMC", "ID=" + imc.getId(), toContentValues(imc));
    }

    /**
     * Inserts when findById finds no row with this ID, and updates that row otherwise.
     */
    @Override
    long save(Object o) {
        Imc imc = (Imc) o;
        Imc ejb = findById(imc.getId());
        if (ejb == null) {
            return insert(imc);
        } else {
            return update(imc);
        }
    }

}
