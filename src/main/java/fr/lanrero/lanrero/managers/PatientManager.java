/*
 * Persists Patient objects in the PATIENT table of the database obtained from
 * DatabaseHelper.getInstance(). toContentValues and fromCursor are the two mappings between a
 * Patient and its columns, and findById, findByEmail, insert, update and save all go through them.
 * save first looks the patient up by ID and then inserts or updates, so one call covers both
 * cases. Boolean fields are stored as integers and turned back into booleans on read.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.Patient;

class PatientManager extends AbstractDao {

    @Override
    ContentValues toContentValues(Object o) {
        Patient patient = (Patient) o;
        ContentValues values = new ContentValues();
        values.put("ID", patient.getId());
        values.put("EMAIL", patient.getEmail());
        values.put("PASS", patient.getP());
        values.put("FIRST_NAME", patient.getFirstName());
        values.put("LAST_NAME", patient.getLastName());
        values.put("CODE_PATIENT", patient.getCodePatient());
        values.put("DISTINGUISH_ID", patient.getDistinguishId());
        values.put("BODY_ID", patient.getBodyId());
        values.put("URL", patient.getUrl());
        // ContentValues.put with a Boolean stores 1 for true and 0 for false in SQLite, and
        // fromCursor turns these back with a greater-than-zero test.
        values.put("TUTO", patient.isTuto());
        values.put("QR_PROFILE_FILE_URI", patient.getQRProfileFileUri());
        values.put("QR_FILE_URI", patient.getQRFullFileUri());
        values.put("GENDER", patient.getGender());
        values.put("BIRTH_DATE", patient.getBirthDate());
        values.put("PHONE", patient.getPhone());
        values.put("VERIFIED", patient.isVerified());
        values.put("HOW", patient.getHow());
        values.put("ADDRESS", patient.getAddress());
        values.put("NUMBER_SOCIAL_PROTECTION", patient.getNumberSocialProtection());
        values.put("NUMBER_OPTIONAL_PROTECTION", patient.getNumberOptionalProtection());
        values.put("EMAIL_VERIFIED", patient.isEmailVerified());
        values.put("CREATION_DATE", patient.getCreationDate());
        values.put("TIMESTAMP_LAST_USER_GET", patient.getTimestampLastUserGet());
        return values;
    }

    Patient findById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // The selection is built from a long ID. If several rows matched, only the first would be
        // returned.
        Cursor cursor = db.query("PATIENT", null, "ID=" + id, null, null, null, null);
        Patient patient = null;
        if (cursor != null && cursor.moveToFirst()) {
            patient = fromCursor(cursor);
        }
        // The cursor is closed on both the found and the not-found path, after fromCursor has
        // already copied the values out of it.
        if (cursor != null) cursor.close();
        return patient;
    }

    /**
     * Reads each column by name from the cursor's current row. The caller must have positioned the
     * cursor on a row, and every named column must be in the result set.
     */
    Patient fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String email = cursor.getString(cursor.getColumnIndex("EMAIL"));
        String p = cursor.getString(cursor.getColumnIndex("PASS"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        int codePatient = cursor.getInt(cursor.getColumnIndex("CODE_PATIENT"));
        int distinguishId = cursor.getInt(cursor.getColumnIndex("DISTINGUISH_ID"));
        int bodyID = cursor.getInt(cursor.getColumnIndex("BODY_ID"));
        String url = cursor.getString(cursor.getColumnIndex("URL"));
        // Any positive stored value reads as true, so a stored 1 gives true and a stored 0 gives
        // false.
        boolean tuto = cursor.getInt(cursor.getColumnIndex("TUTO")) > 0;
        String QR_PROFIL_FILE_URI = cursor.getString(cursor.getColumnIndex("QR_PROFILE_FILE_URI"));
        String QR_FILE_URI = cursor.getString(cursor.getColumnIndex("QR_FILE_URI"));
        String gender = cursor.getString(cursor.getColumnIndex("GENDER"));
        String birthDate = cursor.getString(cursor.getColumnIndex("BIRTH_DATE"));
        String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
        boolean verified = cursor.getInt(cursor.getColumnIndex("VERIFIED")) > 0;
        String how = cursor.getString(cursor.getColumnIndex("HOW"));
        String address = cursor.getString(cursor.getColumnIndex("ADDRESS"));
        String numberSocialProtection = cursor.getString(cursor.getColumnIndex("NUMBER_SOCIAL_PROTECTION"));
        String numberOptionalProtection = cursor.getString(cursor.getColumnIndex("NUMBER_OPTIONAL_PROTECTION"));
        boolean emailVerified = cursor.getInt(cursor.getColumnIndex("EMAIL_VERIFIED")) > 0;
        // CREATION_DATE and TIMESTAMP_LAST_USER_GET are read as longs, while BIRTH_DATE is kept as
        // text.
        long creationDate = cursor.getLong(cursor.getColumnIndex("CREATION_DATE"));
        long timestampLastUserGet = cursor.getLong(cursor.getColumnIndex("TIMESTAMP_LAST_USER_GET"));

        // Builds the Patient through one setter per column, in the same order that toContentValues
        // writes them, which keeps the two mappings easy to compare.
        Patient patient = new Patient();
        patient.setId(id);
        patient.setEmail(email);
        patient.setP(p);
        patient.setFirstName(firstName);
        patient.setLastName(lastName);
        patient.setCodePatient(codePatient);
        patient.setDistinguishId(distinguishId);
        patient.setBodyId(bodyID);
        patient.setUrl(url);
        patient.setTuto(tuto);
        patient.setQRProfileFileUri(QR_PROFIL_FILE_URI);
        patient.setQRFullFileUri(QR_FILE_URI);
        patient.setGender(gender);
        patient.setBirthDate(birthDate);
        patient.setPhone(phone);
        patient.setVerified(verified);
        patient.setHow(how);
        patient.setAddress(address);
        patient.setNumberSocialProtection(numberSocialProtection);
        patient.setNumberOptionalProtection(numberOptionalProtection);
        patient.setEmailVerified(emailVerified);
        patient.setCreationDate(creationDate);
        patient.setTimestampLastUserGet(timestampLastUserGet);
        return patient;

    }

    Patient findByEmail(String email) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a'b
        // becomes 'a''b'. String.valueOf turns a null email into the text null, which is then
        // searched for as an ordinary string.
        Cursor cursor = db.query("PATIENT", null, "EMAIL=" + DatabaseUtils.sqlEscapeString(String.valueOf(email)), null, null, null, null);
        Patient patient = null;
        if (cursor != null && cursor.moveToFirst()) {
            patient = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return patient;
    }

    @Override
    long insert(Object o) {
        // Hands the full column set, ID included, to insertRow for the PATIENT table.
        return this.insertRow("PATIENT", toContentValues(o));
    }

    @Override
    long update(Object o) {
        Patient patient = (Patient) o;
        // Finds the row by ID and rewrites all of its columns with the object's current values.
        return this.updateRow("PATIENT", "ID=" + patient.getId(), toContentValues(patient));
    }

    @Override
    long save(Object o) {
        Patient patient = (Patient) o;
        // The existence check uses only the ID. A Patient whose ID is not yet stored is inserted
        // even if a row with the same email already exists.
        Patient patientExists = findById(patient.getId());
        if (patientExists == null) {
            return insert(patient);
        }
        return update(patient);
    }

}
