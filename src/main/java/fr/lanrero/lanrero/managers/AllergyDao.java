/*
 * Allergy variant of EmergencyHealthDao: it supplies the ALLERGY table name to the shared lookups
 * and adds a patient query joining ALLERGY with PATIENT_ALLERGY.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class AllergyDao extends EmergencyHealthDao {
    @Override
    protected String getTableName() {
        return "ALLERGY";
    }

    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> emergencyHealthPatients) {
        return super.findByIds("ALLERGY", emergencyHealthPatients);
    }

    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {
        LinkedHashMap<Long, EmergencyHealth> allergys = new LinkedHashMap<>();
        // Rows are joined where ALLERGY.ID equals PATIENT_ALLERGY.ID and ordered by NAME, so the
        // LinkedHashMap keeps alphabetical order; a repeated id replaces the earlier value but
        // keeps its first position.
        String query = "SELECT * from ALLERGY INNER JOIN PATIENT_ALLERGY ON (ALLERGY.ID=PATIENT_ALLERGY.ID) WHERE PATIENT_ALLERGY.PATIENT_ID=" + patientId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);

        if (cursor != null) {
            while(cursor.moveToNext()) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                allergys.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return allergys;
    }
}
