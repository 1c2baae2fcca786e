package fr.lanrero.lanrero.views;

/**
 * Profile page listing the patient's emergency contacts. Bare declaration: the page is filled by
 * its own issue.
 */
public class ProfilePatientEmergencyContactFragment extends BasePermissionFragment {

    public static ProfilePatientEmergencyContactFragment newInstance() {
        return new ProfilePatientEmergencyContactFragment();
    }

    @Override
    protected void loadItems() {
    }
}
