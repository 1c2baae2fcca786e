package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits diseases. It reuses the generic emergency-health editor with the disease map.
 */
public class DiseasesEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        // The catalogue comes from the reference data. showItems marks as selected each catalogue
        // entry whose id is in healthMap.
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getDiseases();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own diseases.
        healthMap = consultationMode ? EmergencyManager.getInstance().getDiseases(visibility) : EmergencyHealthManager.getInstance().getDiseases();
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Step 2 of the tutorial's 8.
        super.showTitle(R.string.tuto_diseases, 2, R.string.modify_diseases);
    }

    @Override
    protected void sync() {
        // onClick fills changedMap just before calling this. The result comes back to the base
        // class's onSuccess or onError.
        EmergencyHealthManager.getInstance().syncDiseases(changedMap, this);
    }
}
