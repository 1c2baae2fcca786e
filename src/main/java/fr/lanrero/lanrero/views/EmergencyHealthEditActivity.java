package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.EmergencyHealthItem;
import fr.lanrero.lanrero.adapters.ContactInfoAdapter;
import fr.lanrero.lanrero.managers.EmergencyHealthManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.EmergencyHealth;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base of the editors of one emergency category (allergies, diseases...): the catalogue with the
 * patient's selection, or in consultation mode the consulted patient's entries. Subclasses load
 * the catalogue and the selection in loadItems(), show their title with showTitle() and send
 * changedMap in sync().
 */
public abstract class EmergencyHealthEditActivity extends AbsActivity implements View.OnClickListener,
        EmergencyHealthManager.EmergencyHealthCallback {

    /**
     * Read from EXTRA_CONSULTATION_MODE in onCreate before loadItems runs, so subclasses can use
     * it there.
     */
    protected boolean consultationMode;
    protected CountryCodes.eVisibility visibility;
    /**
     * Current selection, by id.
     */
    protected LinkedHashMap<Long, EmergencyHealth> healthMap;
    /**
     * What to send on save, by id.
     */
    protected LinkedHashMap<Long, EmergencyHealth> changedMap = new LinkedHashMap<>();

    private RecyclerView recyclerView;
    /**
     * Rebuilt by every showItems call. onClick reads the selection from these items, so they must
     * be the ones the adapter shows.
     */
    private List<EmergencyHealthItem> items = new ArrayList<>();
    /**
     * The free-text entry (id 0) the user may add to the category.
     */
    private EmergencyHealth otherHealth;

    /**
     * Shows the catalogue, with the entries of healthMap selected and a last "other" entry. A hidden
     * catalogue entry (another patient's own) shows only when selected. In consultation mode only
     * the entries of healthMap show, read-only.
     */
    protected void showItems(List<EmergencyHealth> healthList) {
        items = new ArrayList<>();
        if (consultationMode) {
            if (healthMap != null) {
                for (EmergencyHealth health : healthMap.values()) {
                    items.add(new EmergencyHealthItem(health, false, true, null));
                }
            }
        } else {
            for (EmergencyHealth health : healthList) {
                // Outside consultation mode healthMap must not be null. The selection is matched
                // to the catalogue by id.
                EmergencyHealth selected = healthMap.get(health.getId());
                if (selected != null) {
                    // The visibility is taken from the user's entry, so onClick can compare it
                    // with healthMap and see a change.
                    health.setSelected(true);
                    health.setVisibilityId(selected.getVisibilityId());
                } else if (health.isHidden()) {
                    continue;
                }
                items.add(new EmergencyHealthItem(health, false, false, null));
            }
            // Rebuilt on each call with the EMERGENCY visibility, and always placed last in the
            // list.
            otherHealth = new EmergencyHealth(0, getString(R.string.emergency_health_other),
                    ReferenceDataManager.getInstance().getVisibilityId(CountryCodes.eVisibility.EMERGENCY), true);
            items.add(new EmergencyHealthItem(otherHealth, true, false, null));
        }
        recyclerView.setAdapter(new ContactInfoAdapter(items, this));
    }

    /**
     * Sends changedMap to the category's endpoint; the result comes back to onSuccess or onError.
     */
    protected abstract void sync();

    /**
     * During the tutorial, its step of 8 in the toolbar, without the up arrow so that the flow
     * cannot be left mid-way; otherwise the editor's title.
     */
    protected void showTitle(int tutorialTitle, int step, int title) {
        if (UserSessionManager.getInstance().isTutorialSeen()) {
            super.showToolbarTitle(getString(tutorialTitle, step, 8));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Check made before a save: a selected "other" entry needs a name.
     */
    private boolean validate() {
        // otherHealth stays null in consultation mode, where the fab is hidden anyway.
        if (otherHealth != null && otherHealth.isSelected() && otherHealth.getName().trim().isEmpty()) {
            super.showError(ErrorCode.error_400_1);
            return false;
        }
        return true;
    }

    /**
     * The fab, once validate() passes, collects the selected entries into changedMap and syncs
     * them when they differ from healthMap (entries or visibilities).
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.fab || !validate()) {
            return;
        }
        AppUtils.hideKeyboardFromWindow(this, recyclerView.getWindowToken());
        // Cleared first so that entries deselected since a failed attempt are not sent again.
        changedMap.clear();
        for (EmergencyHealthItem item : items) {
            if (item.getHealth().isSelected()) {
                changedMap.put(item.getHealth().getId(), item.getHealth());
            }
        }
        // A size difference already means an entry was added or removed. The loop catches a
        // swapped entry or a changed visibility. For example, healthMap {3, 5} and selection {3,
        // 7} have the same size, but 7 is absent from healthMap.
        boolean hasChanges = changedMap.size() != healthMap.size();
        for (EmergencyHealth health : changedMap.values()) {
            EmergencyHealth before = healthMap.get(health.getId());
            if (before == null || before.getVisibilityId() != health.getVisibilityId()) {
                hasChanges = true;
            }
        }

        // Skips the sync when nothing changed, unless the tutorial has not been seen.
        if (!hasChanges && !UserSessionManager.getInstance().isTutorialSeen()) {
            return;
        }

        // The loading indicator stays until onSuccess or onError hides it.
        super.showLoading();
        sync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_health_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        consultationMode = getIntent().getBooleanExtra("EXTRA_CONSULTATION_MODE", false);
        // The extra holds an enum ordinal, PUBLIC when it is absent. An ordinal outside values()
        // throws ArrayIndexOutOfBoundsException.
        visibility = CountryCodes.eVisibility.values()[getIntent().getIntExtra("EXTRA_EVISIBILITY", CountryCodes.eVisibility.PUBLIC.ordinal())];

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        fab.setVisibility(consultationMode ? View.GONE : View.VISIBLE);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs last because loadItems needs consultationMode, visibility and recyclerView. A
        // subclass's showTitle runs after it.
        loadItems();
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
