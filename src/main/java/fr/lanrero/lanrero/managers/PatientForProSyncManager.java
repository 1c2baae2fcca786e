/*
 * Keeps the local list of patients linked to the current professional user in line with a list
 * passed in, and answers lookups against it through a lazily built singleton.
 */
package fr.lanrero.lanrero.managers;

import fr.lanrero.lanrero.models.PatientForPro;

import java.util.ArrayList;
import java.util.List;

public class PatientForProSyncManager extends AbstractManager {

    private static PatientForProSyncManager instance;

    private PatientForProManager patientForProDao = new PatientForProManager();

    private PatientForProSyncManager() {
    }

    public static PatientForProSyncManager getInstance() {
        if (instance == null) {
            instance = new PatientForProSyncManager();
        }
        return instance;
    }

    void syncPatientsForPro(List<PatientForPro> patientsForPro) {
        // Every stored row for the current user is deleted before saving, so the table ends up
        // matching the given list exactly; the current user must be set.
        patientForProDao.deleteByProId(UserSessionManager.getInstance().getCurrentUser().getId());

        for (PatientForPro p : patientsForPro) {
            patientForProDao.save(p);
        }
    }

    public boolean existsPatientForPro(long patientId) {
        // Looks the patient up by primary id and reports whether a row exists.
        return (patientForProDao.findById(patientId) != null);
    }

    public List<PatientForPro> getPatientsForPro() {
        // Returns an empty list instead of querying when no user is logged in.
        return (UserSessionManager.getInstance().getCurrentUser() != null) ?
                patientForProDao.findByProId(UserSessionManager.getInstance().getCurrentUser().getId()) :
                new ArrayList<PatientForPro>();
    }
}
