/*
 * Lists the specialities held in UserSessionManager as SpecialityItem rows of an AllergyAdapter.
 * The profile activity's shared floating button opens ProfileProSpecialityEditActivity. When that
 * activity returns OK for request code 102, the list is rebuilt from the session's current
 * specialities. The shared button's click handler and the padding under the list both come from
 * ProfileProActivity, so the fragment has to be hosted there.
 */
package fr.lanrero.lanrero.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.AllergyAdapter;
import fr.lanrero.lanrero.adapters.items.AllergyItem;
import fr.lanrero.lanrero.adapters.items.SpecialityItem;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.models.Speciality;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProSpecialityFragment extends BasePermissionFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private AllergyAdapter adapter;

    /**
     * Read once when the fragment object is created and cast to Pro; onActivityResult refreshes it
     * after an edit.
     */
    private Pro pro = (Pro) UserSessionManager.getInstance().getCurrentUser();

    public static ProSpecialityFragment newInstance() {
        return new ProSpecialityFragment();
    }

    @Override
    protected void loadItems() {
        // A fresh list is built on each call, with rows in the map's iteration order; an empty map
        // gives an empty list.
        List<AllergyItem> specialityItems = new ArrayList<>();

        Map<Long, Speciality> specialityMap = UserSessionManager.getInstance().getSpecialities();
        for (Map.Entry<Long, Speciality> entry : specialityMap.entrySet()) {
            specialityItems.add(new SpecialityItem(entry.getValue()));
        }

        // The adapter is replaced rather than updated, so rows from before an edit are dropped
        // completely.
        this.adapter = new AllergyAdapter(specialityItems, this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_pro_speciality, container, false);

        this.recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        // The list's size may change as its content changes.
        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());

        // LOAD DATA
        loadItems();

        // Only the tab currently shown takes the shared button's clicks here; bindListeners
        // rebinds it later.
        if (((ProfileProActivity) getActivity()).getCurrentTab() == CountryCodes.ProProfileTab.SPECIALITY) {
            ((ProfileProActivity) getActivity()).fab.setOnClickListener(this);
        }
        ((ProfileProActivity) getActivity()).fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Bottom padding equals the button's height, e.g. 56 px for a 56 px button, so the
                // last row can scroll above it; the listener removes itself after the first call.
                recyclerView.setPadding(0, 0, 0, bottom - top);
                ((ProfileProActivity) getActivity()).fab.removeOnLayoutChangeListener(this);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            Intent intent = new Intent(getActivity(), ProfileProSpecialityEditActivity.class);
            // Code 102 is the one onActivityResult checks before reloading the list.
            startActivityForResult(intent, 102);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            this.pro = (Pro) UserSessionManager.getInstance().getCurrentUser();
            loadItems();
        }
    }

    /**
     * Points the shared button at this fragment, whose onClick opens the speciality edit screen.
     */
    @Override
    public void bindListeners() {
        ((ProfileProActivity) getActivity()).fab.setOnClickListener(this);
    }
}
