package fr.lanrero.lanrero.managers;

/**
 * Stores the shared emergency health rows in the PATIENT_VACCINE table.
 */
class PatientVaccineManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_VACCINE";
    }
}
