package fr.lanrero.lanrero.managers;

/**
 * Stores the shared emergency health rows in the PATIENT_TREATMENT table.
 */
class PatientTreatmentManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_TREATMENT";
    }
}
