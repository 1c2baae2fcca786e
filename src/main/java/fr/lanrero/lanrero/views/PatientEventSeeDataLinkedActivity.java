/*
 * Shows the health data linked to one event by hosting a PatientHealthFragment built for the id in
 * EXTRA_EVENT_ID; loadItems forwards refreshes to that fragment once onCreate has created it.
 */
package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fr.lanrero.lanrero.R;

public class PatientEventSeeDataLinkedActivity extends AbsActivity
{
    private PatientHealthFragment seeDataFragment = null;

    @Override
    public void loadItems()
    {
        if (this.seeDataFragment != null) {
            this.seeDataFragment.loadItems();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_event_see_data_linked);
        super.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing intent or a missing extra yields event id 0.
        this.seeDataFragment = PatientHealthFragment.createForEvent(getIntent() != null ? getIntent().getLongExtra("EXTRA_EVENT_ID", 0L) : 0L);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, this.seeDataFragment);
        transaction.commit();
    }
}
