package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.models.Event;

/**
 * Lets the user pick an event, or create one, and returns it with the creation flag to the caller.
 */
public class PatientEventLinkActivity extends AbsActivity
  implements PatientEventsFragment.OnEventClickListener
{
    private PatientEventsFragment linkFragment = null;

  public void onEventClick(Event paramEvent, boolean paramBoolean)
  {
    Intent localIntent = new Intent();
    localIntent.putExtra("EXTRA_EVENT", paramEvent);
    // true when the event was created from the list instead of picked from it.
    localIntent.putExtra("EXTRA_EVENT_CREATION", paramBoolean);
    setResult(RESULT_OK, localIntent);
    finish();
  }

  public void loadItems()
  {
      if (this.linkFragment != null) {
          this.linkFragment.loadItems();
      }

  }

  protected void onCreate(Bundle paramBundle)
  {
      boolean bool = true;
      super.onCreate(paramBundle);
      setContentView(R.layout.activity_patient_event_link);
      super.setTitle("");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // The consultation mode defaults to true when the intent or the extra is absent.
      PatientEventsFragment localPatientEventsFragment = PatientEventsFragment.newInstance(bool, getIntent() != null ? getIntent().getBooleanExtra("EXTRA_CONSULTATION_MODE", true) : true);
      this.linkFragment = localPatientEventsFragment;
      FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
      localFragmentTransaction.replace(R.id.fragment, localPatientEventsFragment);
      localFragmentTransaction.commit();
  }
}
