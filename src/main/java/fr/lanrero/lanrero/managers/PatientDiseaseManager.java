/*
 * Returns PATIENT_DISEASE from getTableName, its only override of PatientEmergencyHealthTable.
 */
package fr.lanrero.lanrero.managers;

class PatientDiseaseManager extends PatientEmergencyHealthTable {
    @Override
    protected String getTableName() {
        return "PATIENT_DISEASE";
    }
}
