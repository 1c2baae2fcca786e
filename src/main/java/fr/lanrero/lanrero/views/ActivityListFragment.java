/*
 * Displays the activities held by ActivityManager as cards in a vertical RecyclerView.
 * onCreateView sets up the list and then calls loadItems, which wraps each activity in an
 * ActivityCardItem and attaches a new adapter. The cards get no listener and bindListeners is
 * empty, so this fragment handles no interaction with the list.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.ActivityListAdapter;
import fr.lanrero.lanrero.adapters.ActivityCardItem;
import fr.lanrero.lanrero.managers.ActivityManager;
import fr.lanrero.lanrero.models.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityListFragment extends BasePermissionFragment {

    private RecyclerView recyclerView;
    private ActivityListAdapter adapter;

    public ActivityListFragment(){}

    public static ActivityListFragment newInstance() {
        return new ActivityListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_patient_activity, container, false);

        recyclerView = view.findViewById(R.id.recycler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Runs after the layout manager is set, since loadItems attaches the adapter to
        // recyclerView.
        loadItems();

        return view;
    }

    @Override
    public void bindListeners() {}

    @Override
    protected void loadItems() {
        List<ActivityCardItem> items = new ArrayList<>();

        for (Activity activity : ActivityManager.getInstance().getActivities()) {
            items.add(new ActivityCardItem(activity));
        }

        // Each call replaces the adapter, rebuilding the list from ActivityManager's current
        // activities.
        adapter = new ActivityListAdapter(items, null);
        recyclerView.setAdapter(adapter);
    }
}
