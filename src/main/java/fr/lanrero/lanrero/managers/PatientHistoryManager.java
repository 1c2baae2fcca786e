package fr.lanrero.lanrero.managers;

/**
 * Stores the shared emergency health rows in the PATIENT_HISTORY table.
 */
class PatientHistoryManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_HISTORY";
    }
}
