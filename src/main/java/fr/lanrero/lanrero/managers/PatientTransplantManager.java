package fr.lanrero.lanrero.managers;

/**
 * Stores the shared emergency health rows in the PATIENT_TRANSPLANT table.
 */
class PatientTransplantManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_TRANSPLANT";
    }
}
