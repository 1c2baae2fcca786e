/*
 * Lists the professional's patients from PatientForProSyncManager, filters them with a search box
 * and opens a consultation for the tapped patient. Tapping shows loading and asks EmergencyManager
 * to fetch that patient by id, with this fragment as callback. onLoaded then starts
 * ConsultationActivity with the visibility level, and onError shows the error. Every changed
 * search text is pushed to the adapter's filter.
 */
package fr.lanrero.lanrero.views;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.adapters.PatientAdapter;
import fr.lanrero.lanrero.adapters.PatientItem;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.PatientForProSyncManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.PatientForPro;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProPatientsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProPatientsFragment extends BasePermissionFragment implements SearchView.OnQueryTextListener,
    FlexibleAdapter.OnItemClickListener, EmergencyManager.LoadCallback {
  private RecyclerView recyclerView;
  private PatientAdapter adapter;
  private SearchView searchView;
  private TextView emptyText;

  public ProPatientsFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment ProPatientsFragment.
   */
  public static ProPatientsFragment newInstance() {
    return new ProPatientsFragment();
  }

  @Override
  public void onLoaded(CountryCodes.eVisibility visibility) {
    ((HomeProActivity)getActivity()).hideLoading();

    Intent intent = new Intent(getContext(), ConsultationActivity.class);
    // The visibility is sent as its enum ordinal, so the receiving screen has to map it back using
    // the same enum order.
    intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
    startActivity(intent);
  }

  @Override
  public boolean onItemClick(View view, int position) {
    // The tapped row gives the patient whose id is fetched; the loading indicator stays until
    // onLoaded or onError.
    PatientForPro patient = adapter.getItem(position).getPatient();

    ((HomeProActivity)getActivity()).showLoading();
    EmergencyManager.getInstance().fetchPatientById(patient.getId(), this);

    // Returns false for every tap.
    return false;
  }

  @Override
  public void onError(ErrorCode error) {
    ((HomeProActivity)getActivity()).hideLoading();
    ((HomeProActivity)getActivity()).showError(error);
  }

  @Override
  public void onDataReady() {

  }

  @Override
  protected void loadItems() {
    // With no logged-in user, adapter stays null; onQueryTextChange checks for that.
    if (UserSessionManager.getInstance().getCurrentUser() == null) {
      return;
    }

    List<PatientItem> items = new ArrayList<>();
    for (PatientForPro patient : PatientForProSyncManager.getInstance().getPatientsForPro()) {
      items.add(new PatientItem(patient));
    }

    adapter = new PatientAdapter(items, this);
    recyclerView.setAdapter(adapter);

    // The empty message is only ever made visible here, never hidden again.
    if (items.size() == 0) {
      emptyText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_pro_list_patient, menu);

    // The search box uses the activity's searchable configuration, a Done action and no fullscreen
    // keyboard, and reports text to this fragment.
    SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
    MenuItem searchItem = menu.findItem(R.id.menu_action_search);
    searchView = (SearchView)searchItem.getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    searchView.setQueryHint(getString(R.string.btn_search));
    searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
    searchView.setOnQueryTextListener(this);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_pro_list_patient, container, false);

    setHasOptionsMenu(true);

    ((HomeProActivity)getActivity()).showToolbarTitle(R.string.home_pro_bottom_nav_patients);

    recyclerView = view.findViewById(R.id.recycler);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(false);
    recyclerView.setItemAnimator(new DefaultItemAnimator());

    this.emptyText = view.findViewById(R.id.txtListEmpty);
    loadItems();

    return view;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Filtering runs only when the text differs from the adapter's current search text, and is
    // skipped before the adapter exists.
    if (adapter != null && adapter.hasNewSearchText(newText)) {
      adapter.setSearchText(newText);
      adapter.filterItems();
    }

    // Returns true whether or not filtering ran.
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Hide the keyboard, and take the same action as on a text change.
    searchView.clearFocus();
    return onQueryTextChange(query);
  }
}
