/*
 * Lets a pro pick specialities from the full SPECIALITY catalogue and saves the checked set as the
 * pro's complete list. loadItems fills a multiple-choice list in catalogue order and checks each
 * item whose id is in the pro's current speciality map, so list position i always matches
 * catalogue index i. The fab click reads the checks back by the same index, sends them through
 * updatePro with a loading indicator, and the callback either closes the screen with RESULT_OK or
 * shows the error.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.Speciality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the pro's specialities: a checklist of the SPECIALITY catalogue, checked where the pro
 * has the speciality. The fab sends the checked ones as the pro's whole list, then returns
 * RESULT_OK.
 */
public class ProfileProSpecialityEditActivity extends AbsActivity implements View.OnClickListener,
        UserSessionManager.ProUpdateCallback {

    private ListView listView;
    /**
     * Starts empty so that index loops see zero items until loadItems has run.
     */
    private List<Speciality> catalogue = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_pro_speciality_edit);
        showToolbarTitle(R.string.pro_tab_speciality);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.list);
        findViewById(R.id.fab).setOnClickListener(this);
        loadItems();
    }

    @Override
    public void loadItems() {
        catalogue = ReferenceDataManager.getInstance().getSpecialities();
        List<String> names = new ArrayList<>();
        for (Speciality speciality : catalogue) {
            names.add(speciality.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        Map<Long, Speciality> mine = UserSessionManager.getInstance().getSpecialities();
        for (int i = 0; i < catalogue.size(); i++) {
            // An item is checked when the pro's map has its id; specialities the pro holds that
            // are not in the catalogue have no row.
            listView.setItemChecked(i, mine.containsKey(catalogue.get(i).getId()));
        }
    }

    @Override
    public void onClick(View v) {
        // A LinkedHashMap keeps the catalogue order; with nothing checked an empty map is sent.
        LinkedHashMap<Long, Speciality> checked = new LinkedHashMap<>();
        for (int i = 0; i < catalogue.size(); i++) {
            if (listView.isItemChecked(i)) {
                checked.put(catalogue.get(i).getId(), catalogue.get(i));
            }
        }
        showLoading();
        // The session user is cast to Pro for the update.
        UserSessionManager.getInstance().updatePro((Pro) UserSessionManager.getInstance().getCurrentUser(), checked, this);
    }

    @Override
    public void onSuccess() {
        hideLoading();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(ErrorCode error) {
        hideLoading();
        showError(error);
    }
}
