/*
 * Maps Doctor objects to and from DOCTOR rows holding names, phone, medical contact id and owning
 * patient id. Every read goes through fromCursor, which also sets the doctor's medical contact
 * name from ReferenceDataManager, so that data must be reachable before doctors are loaded.
 * findByPatientId lists one patient's doctors, and deleteByPatientId removes them all in one
 * statement. save checks for an existing id and then inserts or updates through the AbstractDao
 * helpers.
 */
package fr.lanrero.lanrero.managers;

import android.content.ContentValues;
import android.database.Cursor;

import fr.lanrero.lanrero.models.Doctor;

import java.util.ArrayList;
import java.util.List;

class DoctorDao extends AbstractDao {

    DoctorDao() {

    }

    @Override
    ContentValues toContentValues(Object object) {

        Doctor doctor = (Doctor) object;

        ContentValues values = new ContentValues();
        values.put("ID", doctor.getId());
        values.put("FIRST_NAME", doctor.getFirstName());
        values.put("LAST_NAME", doctor.getLastName());
        values.put("PHONE", doctor.getPhone());
        values.put("MEDICAL_CONTACT_ID", doctor.getMedicalContactId());
        values.put("PATIENT_ID", doctor.getPatientId());

        return values;
    }

    Doctor findById(long doctorId) {
        Doctor doctor = null;

        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("DOCTOR", null, "ID=" + doctorId, null, null, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                doctor = fromCursor(cursor);
            }
            cursor.close();
        }

        return doctor;
    }

    Doctor fromCursor(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("ID"));
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
        long medicalContactId = cursor.getLong(cursor.getColumnIndex("MEDICAL_CONTACT_ID"));
        long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));

        Doctor doctor = new Doctor(id, firstName, lastName, phone, medicalContactId, patientId);

        // The contact name is not a DOCTOR column; it is taken from ReferenceDataManager for the
        // stored contact id each time a row is read.
        doctor.setMedicalContactName(ReferenceDataManager.getInstance().getMedicalContact(medicalContactId).getName());

        return doctor;
    }

    @Override
    long insert(Object object) {
        return super.insertRow("DOCTOR", toContentValues(object));
    }

    List<Doctor> findByPatientId(long patientId) {
        List<Doctor> doctors = new ArrayList<>();

        // Sorted by last name, with first name breaking ties, so two doctors sharing a last name
        // come out in first-name order.
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().query("DOCTOR", null, "PATIENT_ID=" + patientId, null, null, null, "LAST_NAME ASC, FIRST_NAME ASC");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                doctors.add(fromCursor(cursor));
            }
            cursor.close();
        }

        return doctors;

    }

    int deleteByPatientId(long patientId) {
        // Returns the number of rows removed, which is 0 when the patient has no doctors.
        return DatabaseHelper.getInstance().getDatabase().delete("DOCTOR", "PATIENT_ID=" + patientId, null);
    }

    @Override
    long update(Object object) {
        return super.updateRow("DOCTOR", "ID=" + ((Doctor) object).getId(), toContentValues(object));
    }

    @Override
    long save(Object object) {

        long result;

        Doctor doctor = (Doctor) object;

        // An unknown id leads to an insert carrying the object's own id; a known id leads to an
        // update of that row.
        Doctor storedDoctor = findById(doctor.getId());
        if (storedDoctor == null) {
            result = insert(doctor);
        } else {
            result = update(doctor);
        }

        return result;
    }
}
