/*
 * Edits allergies on the shared emergency-health screen: loadItems takes the reference allergy
 * list, picks the current selection from EmergencyManager by visibility in consultation mode or
 * from EmergencyHealthManager otherwise, and shows both, while sync sends changedMap to
 * EmergencyHealthManager.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.models.EmergencyHealth;

import java.util.List;

public class AllergiesEditActivity extends EmergencyHealthEditActivity {

    @Override
    public void loadItems() {
        List<EmergencyHealth> healthList = ReferenceDataManager.getInstance().getAllergies();
        healthMap = consultationMode ? EmergencyManager.getInstance().getAllergies(visibility) : EmergencyHealthManager.getInstance().getAllergies();
        super.showItems(healthList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showTitle(R.string.tuto_allergies, 3, R.string.modify_allergies);
    }

    @Override
    protected void sync() {
        EmergencyHealthManager.getInstance().syncAllergies(changedMap, this);
    }
}
