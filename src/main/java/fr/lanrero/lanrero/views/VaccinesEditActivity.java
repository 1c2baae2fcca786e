package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits vaccines. It reuses the generic emergency-health editor with the vaccine map.
 */
public class VaccinesEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getVaccines();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own vaccines.
        healthMap = consultationMode ? EmergencyManager.getInstance().getVaccines(visibility) : EmergencyHealthManager.getInstance().getVaccines();
        // healthMap is assigned before showItems is called; keep this order.
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The 6 goes to the shared title; transplants pass 5 and treatments 4.
        super.showTitle(R.string.tuto_vaccines, 6, R.string.modify_vaccines);
    }

    @Override
    protected void sync() {
        // Only changedMap is sent, not the whole map. This screen receives the result.
        EmergencyHealthManager.getInstance().syncVaccines(changedMap, this);
    }
}
