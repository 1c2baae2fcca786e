package fr.lanrero.lanrero.views;

/**
 * Profile page showing the patient's plan and the plans on offer. Bare declaration: the page is
 * filled by its own issue.
 */
public class ProfilePatientSubscriptionFragment extends BasePermissionFragment {

    public static ProfilePatientSubscriptionFragment newInstance() {
        return new ProfilePatientSubscriptionFragment();
    }

    @Override
    protected void loadItems() {
    }
}
