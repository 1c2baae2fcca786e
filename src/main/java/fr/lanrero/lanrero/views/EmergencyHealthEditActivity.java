package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.view.View;

import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base of the editors of one emergency category (allergies, diseases...): the catalogue with the
 * patient's selection, or in consultation mode the consulted patient's entries. Subclasses load
 * the catalogue and the selection in loadItems() and save changedMap. Bare declaration: the
 * screen is filled by its own issue.
 */
public abstract class EmergencyHealthEditActivity extends AbsActivity implements View.OnClickListener,
        EmergencyHealthManager.EmergencyHealthCallback {

    protected boolean consultationMode;
    protected CountryCodes.Visibility2 visibility;
    /**
     * Current selection, by id.
     */
    protected LinkedHashMap<Long, EmergencyHealth> healthMap;
    /**
     * What to send on save, by id.
     */
    protected LinkedHashMap<Long, EmergencyHealth> changedMap = new LinkedHashMap<>();
    protected boolean hasChanges = false;

    /**
     * Shows the catalogue, with the entries of healthMap selected.
     */
    protected void showItems(List<EmergencyHealth> healthList) {
    }

    /**
     * Check made before a save.
     */
    protected boolean validate() {
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSuccess() {
        super.hideLoading();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onError(ErrorCode error) {
        super.hideLoading();
        super.showError(error);
    }
}
