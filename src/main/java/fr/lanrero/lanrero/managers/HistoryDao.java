/*
 * Points the inherited EmergencyHealthDao logic at the HISTORY table by overriding getTableName.
 * It also adds a lookup of one patient's history entries through the PATIENT_HISTORY link table.
 * findByLinks passes HISTORY explicitly to the parent's findByIds.
 */
package fr.lanrero.lanrero.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.models.PatientEmergencyHealth;

import java.util.LinkedHashMap;
import java.util.List;

class HistoryDao extends EmergencyHealthDao {

    @Override
    protected String getTableName() {
        return "HISTORY";
    }

    LinkedHashMap<Long, EmergencyHealth> findByLinks(List<PatientEmergencyHealth> mapIds) {
        return super.findByIds("HISTORY", mapIds);
    }

    /**
     * Rows come back sorted by NAME and are keyed by ID in a LinkedHashMap, which keeps that
     * order. A repeated ID keeps its first position but holds the last row read for it.
     */
    LinkedHashMap<Long, EmergencyHealth> findByPatientId(long patientId) {
        LinkedHashMap<Long, EmergencyHealth> map = new LinkedHashMap<>();
        String query = "SELECT * from HISTORY INNER JOIN PATIENT_HISTORY" +
                " ON (HISTORY.ID=PATIENT_HISTORY.ID" +
                ") WHERE PATIENT_HISTORY.PATIENT_ID=" + patientId + " ORDER BY NAME ASC";
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                EmergencyHealth emergencyHealth = fromCursor(cursor);
                map.put(emergencyHealth.getId(), emergencyHealth);
            }
            cursor.close();
        }
        return map;
    }

}
