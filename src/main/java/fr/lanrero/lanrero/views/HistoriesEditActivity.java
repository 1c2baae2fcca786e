package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

/**
 * Edits the medical history. It reuses the generic emergency-health editor with the history map.
 */
public class HistoriesEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getHistories();
        // In consultation mode the map comes from EmergencyManager, for the visibility consulted.
        // Otherwise it is the user's own history.
        healthMap = consultationMode ? EmergencyManager.getInstance().getHistories(visibility) : EmergencyHealthManager.getInstance().getHistories();
        // The catalogue comes from the reference data. showItems marks as selected each catalogue
        // entry whose id is in healthMap.
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Step 7 of the tutorial's 8.
        super.showTitle(R.string.tuto_histories, 7, R.string.modify_histories);
    }

    @Override
    protected void sync() {
        // onClick fills changedMap just before calling this. The result comes back to the base
        // class's onSuccess or onError.
        EmergencyHealthManager.getInstance().syncHistories(changedMap, this);
    }
}
