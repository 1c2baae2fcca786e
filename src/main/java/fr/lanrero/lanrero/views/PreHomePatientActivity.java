/*
 * Acts as the patient's entry menu, or goes straight to ImcAddOrEditActivity when the session
 * reports the tutorial as seen. Otherwise it shows five image buttons whose touches are hit-tested
 * against their drawing caches, so only opaque pixels respond. A release opens either the profile
 * screen or the patient home with a default menu section. A buy button opens a search page in a
 * custom tab, and a launch flagged as coming from a notification forwards to the profile's
 * activity section.
 */
package fr.lanrero.lanrero.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;

public class PreHomePatientActivity extends AbsActivity
    implements View.OnClickListener, View.OnTouchListener
{
    @Override
    public void loadItems()
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btnBuy:
            // Opens a fixed external search page in a custom tab.
            AppUtils.openCustomTab(this, "https://www.paratamtam.com/recherche?controller=search&orderby=position&orderway=desc&search_query=lanrero&submit_search=");
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (UserSessionManager.getInstance().isTutorialSeen()) {
            // Finishing first removes this menu from the back stack, so leaving the next screen
            // does not come back here.
            finish();
            intent = new Intent(this, ImcAddOrEditActivity.class);
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_pre_home_patient);
            super.setTitle("");
            super.showToolbarImage();
            ImageView btnHealth = findViewById(R.id.btnHealth);
            // The drawing cache is enabled so onTouch can read each button's rendered pixels.
            btnHealth.setDrawingCacheEnabled(true);
            btnHealth.setOnTouchListener(this);
            ImageView btnEmergency = findViewById(R.id.btnEmergency);
            btnEmergency.setDrawingCacheEnabled(true);
            btnEmergency.setOnTouchListener(this);
            ImageView btnProfile = findViewById(R.id.btnProfile);
            btnProfile.setDrawingCacheEnabled(true);
            btnProfile.setOnTouchListener(this);
            ImageView btnQRCode = findViewById(R.id.btnQRCode);
            btnQRCode.setDrawingCacheEnabled(true);
            btnQRCode.setOnTouchListener(this);
            ImageView btnEvent = findViewById(R.id.btnEvent);
            btnEvent.setDrawingCacheEnabled(true);
            btnEvent.setOnTouchListener(this);
            findViewById(R.id.btnBuy).setOnClickListener(this);
            if (getIntent() != null) {
                // A notification launch opens the profile on its activity section on top of this
                // menu, which stays beneath it.
                if (getIntent().getBooleanExtra("EXTRA_COMES_FROM_NOTIF", false)) {
                    intent = new Intent(this, ProfilePatientActivity.class);
                    intent.putExtra("EXTRA_COMES_FROM_NOTIF", true);
                    intent.putExtra("EXTRA_E_PROFILE_PATIENT_MENU", CountryCodes.ProfileMenuItem.ACTIVITY.ordinal());
                    startActivity(intent);
                }
            }
        }



    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only react to touches on non-transparent pixels of the button image
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        // A touch outside the bitmap makes getPixel throw; that is caught and treated as pixel 0,
        // the same as fully transparent.
        int pixel = 0;
        try {
            pixel = bitmap.getPixel((int) motionEvent.getX(), (int) motionEvent.getY());
        } catch (Exception e) {
            pixel = 0;
        }
        // Returning false on a transparent pixel lets the touch pass to whatever lies beneath, and
        // clears any pressed state left by an earlier down.
        if(pixel == 0) {
            view.setPressed(false);
            return false;
        } else {
            switch(motionEvent.getAction()) {
                // Only a release on an opaque pixel opens a screen.
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    return true;
                // Apart from the profile button, every button opens HomePatientActivity, and the
                // view id picks which section ordinal goes into the extra.
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    if(view.getId() == R.id.btnProfile) {
                        Intent intent = new Intent(this, ProfilePatientActivity.class);
                        startActivity(intent);
                        return true;
                    } else {
                        Intent intent = new Intent(this, HomePatientActivity.class);
                        if(view.getId() == R.id.btnHealth) {
                            intent.putExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", CountryCodes.PatientMenuSection.HEALTH.ordinal());
                        }

                        if(view.getId() == R.id.btnEmergency) {
                            intent.putExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", CountryCodes.PatientMenuSection.EMERGENCY.ordinal());
                        }

                        if(view.getId() == R.id.btnQRCode) {
                            intent.putExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", CountryCodes.PatientMenuSection.QR.ordinal());
                        }

                        if(view.getId() == R.id.btnEvent) {
                            intent.putExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", CountryCodes.PatientMenuSection.EVENTS.ordinal());
                        }

                        startActivity(intent);
                        return true;
                    }
                // Other actions on an opaque pixel are consumed without changing the pressed
                // state.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                default:
                    return true;
            }
        }
    }
}
