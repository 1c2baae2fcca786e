/*
 * Hosts a PatientEventsFragment and returns the event the user clicks in it to the caller.
 * onCreate builds the fragment with the consultation-mode flag from the intent, which defaults to
 * true. The fragment reports the choice through onEventClick, which sets RESULT_OK with the event
 * and whether it was newly created, then finishes. loadItems forwards refresh requests to the
 * fragment.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Event;

public class PatientEventLinkActivity extends AbsActivity
    implements PatientEventsFragment.OnEventClickListener
{
    private PatientEventsFragment linkFragment = null;

    @Override
    public void onEventClick(Event event, boolean isNewEvent)
    {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_EVENT", event);
        intent.putExtra("EXTRA_EVENT_CREATION", isNewEvent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void loadItems()
    {
        // Does nothing until onCreate has created the fragment.
        if (this.linkFragment != null) {
            this.linkFragment.loadItems();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_event_link);
        super.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing intent or a missing EXTRA_CONSULTATION_MODE extra both give true.
        this.linkFragment = PatientEventsFragment.newInstance(true, getIntent() != null ? getIntent().getBooleanExtra("EXTRA_CONSULTATION_MODE", true) : true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, this.linkFragment);
        transaction.commit();
    }
}
