/*
 * Points the shared emergency-health DAO at the VACCINE table and adds a lookup of one patient's
 * vaccines through the PATIENT_VACCINE link table.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class VaccineDao extends EmergencyHealthDao {
    @Override
    protected String getTableName() {
        return "VACCINE";
    }
    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> patientVaccines) {
        // Passes the same table name as getTableName, so the links resolve against VACCINE rows.
        return findByIds("VACCINE", patientVaccines);
    }
    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {
        LinkedHashMap<Long, EmergencyHealth> emergencyHealths = new LinkedHashMap<Long, EmergencyHealth>();
        // The link row's ID holds the vaccine id. Results are limited to one patient and ordered
        // by NAME ASC, which is case-sensitive, unlike findByIds.
        String query = "SELECT * from VACCINE INNER JOIN PATIENT_VACCINE ON (VACCINE.ID=PATIENT_VACCINE.ID) WHERE PATIENT_VACCINE.PATIENT_ID=" + patientId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                // Keyed by vaccine id, in the order the query returns.
                emergencyHealths.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return emergencyHealths;
    }
}
