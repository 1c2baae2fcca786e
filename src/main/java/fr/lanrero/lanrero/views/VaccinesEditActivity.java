package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.view.View;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits vaccines. It reuses the generic emergency-health editor with the vaccine map.
 */
public class VaccinesEditActivity extends EmergencyHealthEditActivity implements View.OnClickListener {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getEmergencyHealthList5();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own vaccines.
        healthMap = consultationMode ? EmergencyManager.getInstance().getHealthMap5(visibility) : EmergencyHealthManager.getInstance().getVaccines();
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserSessionManager.getInstance().isTutorialSeen()) {
            // Shows step 6 of 8 in the toolbar and hides the up arrow so the flow cannot be left
            // mid-way.
            super.showToolbarTitle(getString(R.string.tuto_vaccines, 6, 8));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else {
            super.setTitle(R.string.modify_vaccines);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the fab is handled here. Other clicks go to the parent.
        if (v.getId() != R.id.fab) {
            super.onClick(v);
            return;
        }

        if (super.validate()) {
            super.onClick(v);

            // Skips the sync when nothing changed, unless the tutorial has not been seen.
            if (!hasChanges && !UserSessionManager.getInstance().isTutorialSeen()) {
                return;
            }

            super.showLoading();
            EmergencyHealthManager.getInstance().syncVaccines(changedMap, this);
        }
    }
}
