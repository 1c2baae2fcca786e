/*
 * Points the shared emergency-health DAO at the TRANSPLANT table and adds a lookup of one
 * patient's transplants through the PATIENT_TRANSPLANT link table.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class TransplantDao extends EmergencyHealthDao {
    @Override
    protected String getTableName() {
        return "TRANSPLANT";
    }
    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> patientTransplants) {
        // Passes the same table name that getTableName returns, so the links resolve against
        // TRANSPLANT rows.
        return findByIds("TRANSPLANT", patientTransplants);
    }
    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {
        LinkedHashMap<Long, EmergencyHealth> emergencyHealths = new LinkedHashMap<Long, EmergencyHealth>();
        // The link row's ID holds the transplant id. Results are filtered to one patient and
        // ordered by NAME ASC, which is case-sensitive, unlike findByIds.
        String query = "SELECT * from TRANSPLANT INNER JOIN PATIENT_TRANSPLANT ON (TRANSPLANT.ID=PATIENT_TRANSPLANT.ID) WHERE PATIENT_TRANSPLANT.PATIENT_ID=" + patientId + " ORDER BY NAME ASC";
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(query, null);
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                // Keyed by transplant id, in the order the query returns.
                emergencyHealths.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return emergencyHealths;
    }
}
