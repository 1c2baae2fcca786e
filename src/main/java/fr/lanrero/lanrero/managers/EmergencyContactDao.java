/*
 * Maps EmergencyContact objects to and from EMERGENCY_CONTACT rows, covering names, phone, mail,
 * city, country, a pending flag and the owning patient id. fromCursor builds one object from the
 * current row, and the finders run queries on the shared DatabaseHelper database and close their
 * cursor afterwards. Contacts can be deleted one at a time by id or all at once for a patient.
 * save checks whether the id is already stored and then delegates to insert or update, which wrap
 * AbstractDao's insertRow and updateRow.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyContact;

import java.util.ArrayList;
import java.util.List;

class EmergencyContactDao extends AbstractDao {

    EmergencyContactDao() {

    }

    @Override
    ContentValues toContentValues(Object object) {

        EmergencyContact emergencyContact = (EmergencyContact) object;

        ContentValues values = new ContentValues();
        values.put("ID", emergencyContact.getId());
        values.put("FIRST_NAME", emergencyContact.getFirstName());
        values.put("LAST_NAME", emergencyContact.getLastName());
        values.put("PHONE", emergencyContact.getPhone());
        values.put("MAIL", emergencyContact.getMail());
        values.put("CITY", emergencyContact.getCity());
        values.put("COUNTRY", emergencyContact.getCountry());
        // The boolean is handed to ContentValues as is; SQLite keeps it as an integer, which
        // fromCursor turns back into a flag.
        values.put("PENDING", emergencyContact.isPending());
        values.put("PATIENT_ID", emergencyContact.getPatientId());

        return values;
    }

    EmergencyContact findById(long emergencyContactId) {
        EmergencyContact emergencyContact = null;

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("EMERGENCY_CONTACT", null, "ID=" + emergencyContactId, null, null, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                emergencyContact = fromCursor(cursor);
            }

            cursor.close();
        }

        return emergencyContact;
    }

    EmergencyContact fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
        String mail = cursor.getString(cursor.getColumnIndex("MAIL"));
        String city = cursor.getString(cursor.getColumnIndex("CITY"));
        String country = cursor.getString(cursor.getColumnIndex("COUNTRY"));
        // Any value above zero counts as pending, so a stored 1 reads as true and 0 as false.
        boolean pending = (cursor.getInt(cursor.getColumnIndex("PENDING")) > 0);
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));

        return new EmergencyContact(id, firstName, lastName, phone, mail, city, country, pending, patientId);
    }

    @Override
    long insert(Object object) {
        return super.insertRow("EMERGENCY_CONTACT", toContentValues(object));
    }

    List<EmergencyContact> findByPatientId(long patientId) {
        List<EmergencyContact> emergencyContacts = new ArrayList<>();

        // Sorted by last name, then first name, so contacts sharing a last name are ordered by
        // first name.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("EMERGENCY_CONTACT", null, "PATIENT_ID=" + patientId, null, null, null, "LAST_NAME ASC, FIRST_NAME ASC");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                emergencyContacts.add(fromCursor(cursor));
            }
            cursor.close();
        }

        return emergencyContacts;
    }

    int deleteById(long emergencyContactId) {
        // Returns the number of rows removed, 0 when no row has this id.
        return DatabaseHelper.getInstance().getDatabase().delete("EMERGENCY_CONTACT", "ID=" + emergencyContactId, null);
    }

    @Override
    long update(Object object) {
        return super.updateRow("EMERGENCY_CONTACT", "ID=" + ((EmergencyContact) object).getId(), toContentValues(object));
    }

    int deleteByPatientId(long patientId) {
        // Removes every contact of the patient in one statement and returns how many rows went.
        return DatabaseHelper.getInstance().getDatabase().delete("EMERGENCY_CONTACT", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long save(Object object) {

        long result;

        EmergencyContact emergencyContact = (EmergencyContact) object;

        // A missing id leads to an insert carrying the object's own id; an existing one leads to
        // an update of that row.
        EmergencyContact storedEmergencyContact = findById(emergencyContact.getId());
        if (storedEmergencyContact == null) {
            result = insert(emergencyContact);
        } else {
            result = update(emergencyContact);
        }

        return result;
    }
}
