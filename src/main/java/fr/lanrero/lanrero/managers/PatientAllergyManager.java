/*
 * Returns PATIENT_ALLERGY from getTableName, its only override of PatientEmergencyHealthTable.
 */
package fr.lanrero.lanrero.managers;

class PatientAllergyManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_ALLERGY";
    }
}
