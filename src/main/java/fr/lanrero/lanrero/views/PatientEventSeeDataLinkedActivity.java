package fr.lanrero.lanrero.views;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fr.lanrero.lanrero.R;

/**
 * Shows the health entries linked to one event, given by "EXTRA_EVENT_ID".
 */
public class PatientEventSeeDataLinkedActivity extends AbsActivity
{
    private PatientHealthFragment seeDataFragment = null;

    public void loadItems()
    {
      if (this.seeDataFragment != null) {
          this.seeDataFragment.loadItems();
      }

    }

  protected void onCreate(Bundle paramBundle)
  {
      super.onCreate(paramBundle);
      setContentView(R.layout.activity_patient_event_see_data_linked);
      super.setTitle("");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // With no intent or extra, the id falls back to 0.
      PatientHealthFragment localPatientHealthFragment = PatientHealthFragment.createForEvent(getIntent() != null ? getIntent().getLongExtra("EXTRA_EVENT_ID", 0L) : 0L);
    this.seeDataFragment = localPatientHealthFragment;
    FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
    localFragmentTransaction.replace(R.id.fragment, localPatientHealthFragment);
    localFragmentTransaction.commit();
  }
}
