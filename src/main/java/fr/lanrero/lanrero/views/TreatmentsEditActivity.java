package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits treatments. It reuses the generic emergency-health editor with the treatment map.
 */
public class TreatmentsEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getTreatments();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own treatments.
        healthMap = consultationMode ? EmergencyManager.getInstance().getTreatments(visibility) : EmergencyHealthManager.getInstance().getTreatments();
        // healthMap is assigned before showItems is called; keep this order.
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The 4 goes to the shared title; transplants pass 5 and vaccines 6.
        super.showTitle(R.string.tuto_treatments, 4, R.string.modify_treatments);
    }

    @Override
    protected void sync() {
        // Only changedMap is sent, not the whole map. This screen receives the result.
        EmergencyHealthManager.getInstance().syncTreatments(changedMap, this);
    }
}
