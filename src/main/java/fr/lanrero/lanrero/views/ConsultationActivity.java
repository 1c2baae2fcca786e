package fr.lanrero.lanrero.views;

import android.support.v4.widget.DrawerLayout;
import android.widget.FrameLayout;

import fr.lanrero.lanrero.models.Event;

/**
 * Shows another patient's record at the visibility level of EXTRA_EVISIBILITY: emergency, health
 * and events pages, with the health search in a right-hand drawer. Bare declaration: the screen is
 * filled by its own issue.
 */
public class ConsultationActivity extends AbsActivity implements PatientEventsFragment.OnEventClickListener {

    public DrawerLayout drawerLayout;
    public FrameLayout rightDrawer;

    @Override
    public void loadItems() {
    }

    @Override
    public void onEventClick(Event event, boolean isNewEvent) {
    }

    public void refreshToolbar() {
    }

    /**
     * Shows the call button on the emergency page, hides it on the health page.
     */
    public void updateCallButton(boolean visible) {
    }
}
