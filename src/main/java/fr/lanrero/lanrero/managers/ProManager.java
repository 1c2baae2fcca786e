/*
 * Persists Pro objects in the PRO table of the database obtained from
 * DatabaseHelper.getInstance(). toContentValues and fromCursor translate between an object and its
 * columns. Lookups by ID or by email return the first matching row or null. save chooses between
 * insert and update after a findById check. Booleans are written as integers and read back with a
 * greater-than-zero test.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.Pro;

class ProManager extends AbstractDao {
    @Override
    ContentValues toContentValues(Object o) {
        Pro pro = (Pro) o;
        ContentValues values = new ContentValues();
        values.put("ID", pro.getId());
        values.put("EMAIL", pro.getEmail());
        values.put("PASS", pro.getP());
        values.put("FIRST_NAME", pro.getFirstName());
        values.put("LAST_NAME", pro.getLastName());
        values.put("GENDER", pro.getGender());
        values.put("BIRTH_DATE", pro.getBirthDate());
        values.put("PRO_PHONE", pro.getProPhone());
        values.put("ADDRESS", pro.getAddress());
        values.put("CODE_ADELI", pro.getCodeAdeli());
        values.put("CODE_RPPS", pro.getCodeRPPS());
        values.put("CODE_FINESS", pro.getCodeFiness());
        values.put("PHONE", pro.getPhone());
        // VERIFIED and EMAIL_VERIFIED are Booleans, which SQLite stores as 1 or 0.
        values.put("VERIFIED", pro.isVerified());
        values.put("HOW", pro.getHow());
        values.put("EMAIL_VERIFIED", pro.isEmailVerified());
        values.put("CREATION_DATE", pro.getCreationDate());
        values.put("TIMESTAMP_LAST_USER_GET", pro.getTimestampLastUserGet());
        return values;
    }

    Pro findById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // The ID is concatenated as a number, so no escaping is needed.
        Cursor cursor = db.query("PRO", null, "ID=" + id, null, null, null, null);
        Pro pro = null;
        // moveToFirst is false on an empty result, so an unknown ID gives null.
        if (cursor != null && cursor.moveToFirst()) {
            pro = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return pro;
    }

    /**
     * Copies the current row into a new Pro through its setters. The cursor must be on a row and
     * must hold every named column.
     */
    Pro fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String email = cursor.getString(cursor.getColumnIndex("EMAIL"));
        String p = cursor.getString(cursor.getColumnIndex("PASS"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        String gender = cursor.getString(cursor.getColumnIndex("GENDER"));
        String birthDate = cursor.getString(cursor.getColumnIndex("BIRTH_DATE"));
        String proPhone = cursor.getString(cursor.getColumnIndex("PRO_PHONE"));
        String address = cursor.getString(cursor.getColumnIndex("ADDRESS"));
        String codeAdeli = cursor.getString(cursor.getColumnIndex("CODE_ADELI"));
        String codeRPPS = cursor.getString(cursor.getColumnIndex("CODE_RPPS"));
        String codeFiness = cursor.getString(cursor.getColumnIndex("CODE_FINESS"));
        String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
        // Reads 1 as true and 0 as false, reversing the Boolean put in toContentValues.
        boolean verified = cursor.getInt(cursor.getColumnIndex("VERIFIED")) > 0;
        String how = cursor.getString(cursor.getColumnIndex("HOW"));
        boolean emailVerified = cursor.getInt(cursor.getColumnIndex("EMAIL_VERIFIED")) > 0;
        long creationDate = cursor.getLong(cursor.getColumnIndex("CREATION_DATE"));
        long timestampLastUserGet = cursor.getLong(cursor.getColumnIndex("TIMESTAMP_LAST_USER_GET"));

        Pro pro = new Pro();
        pro.setId(id);
        pro.setEmail(email);
        pro.setP(p);
        pro.setFirstName(firstName);
        pro.setLastName(lastName);
        pro.setGender(gender);
        pro.setBirthDate(birthDate);
        pro.setProPhone(proPhone);
        pro.setAddress(address);
        pro.setCodeAdeli(codeAdeli);
        pro.setCodeRPPS(codeRPPS);
        pro.setCodeFiness(codeFiness);
        pro.setPhone(phone);
        pro.setVerified(verified);
        pro.setHow(how);
        pro.setEmailVerified(emailVerified);
        pro.setCreationDate(creationDate);
        pro.setTimestampLastUserGet(timestampLastUserGet);
        return pro;
    }

    Pro findByEmail(String email) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Escapes and quotes the email. String.valueOf turns a null email into the text null,
        // which is then matched as an ordinary string.
        Cursor cursor = db.query("PRO", null, "EMAIL=" + DatabaseUtils.sqlEscapeString(String.valueOf(email)), null, null, null, null);
        Pro pro = null;
        if (cursor != null && cursor.moveToFirst()) {
            pro = fromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return pro;
    }

    @Override
    long insert(Object o) {
        return this.insertRow("PRO", toContentValues(o));
    }

    @Override
    long update(Object o) {
        Pro pro = (Pro) o;
        // Updates the row whose ID equals the object's ID, overwriting every column.
        return this.updateRow("PRO", "ID=" + pro.getId(), toContentValues(pro));
    }

    @Override
    long save(Object o) {
        Pro pro = (Pro) o;
        // Existence is checked by ID only, so a Pro with a new ID is inserted whatever its email.
        Pro prodb = findById(pro.getId());
        if (prodb == null) {
            return insert(pro);
        }
        return update(pro);
    }
}
