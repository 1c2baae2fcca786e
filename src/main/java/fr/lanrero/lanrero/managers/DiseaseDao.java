/*
 * Reads rows of the DISEASE table into maps keyed by row id. It can look them up for a given list
 * of link objects through the inherited findByIds, or for one patient through a join with the
 * PATIENT_DISEASE table. Each map keeps the order of its query, so the patient lookup returns
 * diseases sorted by name.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class DiseaseDao extends EmergencyHealthDao {

    @Override
    protected String getTableName() {
        return "DISEASE";
    }

    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> patientEmergencyHealths) {
        return super.findByIds("DISEASE", patientEmergencyHealths);
    }

    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {

        LinkedHashMap<Long, EmergencyHealth> emergencyHealths = new LinkedHashMap<>();

        // The join compares the ID columns of both tables, and patientId is concatenated straight
        // into the SQL text rather than bound as an argument.
        String sql = "SELECT * from DISEASE INNER JOIN PATIENT_DISEASE ON (DISEASE.ID=PATIENT_DISEASE.ID) WHERE PATIENT_DISEASE.PATIENT_ID="
                + patientId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                // Rows are keyed by id, so a repeated id replaces the earlier value but keeps the
                // map position of its first insertion.
                emergencyHealths.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }

        return emergencyHealths;
    }

}
