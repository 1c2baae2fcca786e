package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits transplants. It reuses the generic emergency-health editor with the transplant map.
 */
public class TransplantsEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getTransplants();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own transplants.
        healthMap = consultationMode ? EmergencyManager.getInstance().getTransplants(visibility) : EmergencyHealthManager.getInstance().getTransplants();
        // healthMap is assigned before showItems is called; keep this order.
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The 5 goes to the shared title; treatments pass 4 and vaccines 6.
        super.showTitle(R.string.tuto_transplants, 5, R.string.modify_transplants);
    }

    @Override
    protected void sync() {
        // Only changedMap is sent, not the whole map. This screen receives the result.
        EmergencyHealthManager.getInstance().syncTransplants(changedMap, this);
    }
}
