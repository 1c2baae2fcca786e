/*
 * Points the shared emergency-health DAO at the TREATMENT table and adds a lookup of one patient's
 * treatments through the PATIENT_TREATMENT link table.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class TreatmentDao extends EmergencyHealthDao {
    @Override
    protected String getTableName() {
        return "TREATMENT";
    }
    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> patientTreatments) {
        // Passes the same table name as getTableName, so the links resolve against TREATMENT rows.
        return findByIds("TREATMENT", patientTreatments);
    }
    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {
        LinkedHashMap<Long, EmergencyHealth> emergencyHealths = new LinkedHashMap<Long, EmergencyHealth>();
        // The link row's ID holds the treatment id. Results are limited to one patient and ordered
        // by NAME ASC, which is case-sensitive, unlike findByIds.
        String query = "SELECT * from TREATMENT INNER JOIN PATIENT_TREATMENT ON (TREATMENT.ID=PATIENT_TREATMENT.ID) WHERE PATIENT_TREATMENT.PATIENT_ID=" + patientId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                // Keyed by treatment id, in the order the query returns.
                emergencyHealths.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return emergencyHealths;
    }
}
