/*
 * Collects a requester's last name, first name and phone for the patient held under PUBLIC
 * visibility, together with the device's position, and sends it as an emergency access request. A
 * LocationTracker starts in onCreate and feeds onLocationChanged, which keeps the latest Location
 * and reverse-geocodes it into an Address; onClick copies whichever of the two exist into
 * EmergencyInfo. Location failures go through onError(LocationError), then either a permission
 * request or the settings dialog, and both answers restart the tracker or show the position as
 * unavailable. On success the info is stored in EmergencyManager, a pending emergency flag is set,
 * and PhoneValidationActivity takes over.
 */
package fr.lanrero.lanrero.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.managers.AccessManager;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.models.EmergencyInfo;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.LocationTracker;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

import java.io.IOException;
import java.util.List;

/**
 * Emergency access request, from the public view of a scanned patient: the requester's name and
 * phone, and where he is, are sent for that patient; the server answers with an SMS code, which
 * PhoneValidationActivity takes in emergency mode. Without a position the request leaves with
 * lat/lng 0.0 and no address, as EmergencyInfo leaves them.
 */
public class RequestEmergencyInfoActivity extends AbsActivity implements View.OnClickListener, LocationTracker.LocationListener, LocationTracker.ErrorListener, AccessManager.EmergencyInfoCallback {

    /**
     * Ties the permission request made in onError to its answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 117;

    /**
     * A field that only takes focus, so that focus leaves the real inputs before the keyboard is
     * hidden; the validator's field set is built on it too.
     */
    private EditText fakeEditText;
    private TextInputLayout lastNameLayout, firstNameLayout, telLayout;
    private TextView locationText;
    private ProfileFormValidator formValidator;
    private LocationTracker locationTracker;
    private Location location;
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_emergency_info);
        super.showToolbarTitle(R.string.title_request_emergency_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fakeEditText = findViewById(R.id.editFake);
        lastNameLayout = findViewById(R.id.tilLastName);
        firstNameLayout = findViewById(R.id.tilFirstName);
        telLayout = findViewById(R.id.tilTel);
        locationText = findViewById(R.id.txtLocation);
        findViewById(R.id.btnSendEmergencyInfo).setOnClickListener(this);

        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(fakeEditText);
        formFields.setLastNameLayout(lastNameLayout);
        formFields.setFirstNameLayout(firstNameLayout);
        formFields.setOptionalPhone(telLayout, false);
        formValidator = new ProfileFormValidator(this, formFields);

        // High accuracy: the rescue needs the street, not the town.
        locationTracker = new LocationTracker(this, 10000, 5000, 0, true, this, this);
        // Started once here; it is restarted after a permission grant or a settings dialog OK.
        locationTracker.startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // Releases the tracker before the activity is destroyed.
        locationTracker.release();
        super.onDestroy();
    }

    @Override
    public void loadItems() {
    }

    @Override
    public void onClick(View v) {
        // Clicks on other views, or a form that fails validation, send nothing.
        if (v.getId() != R.id.btnSendEmergencyInfo || !formValidator.validate()) return;
        fakeEditText.requestFocus();
        AppUtils.hideKeyboard(getApplicationContext(), fakeEditText);

        EmergencyInfo info = new EmergencyInfo(lastNameLayout.getEditText().getText().toString().trim(),
                firstNameLayout.getEditText().getText().toString().trim(),
                telLayout.getEditText().getText().toString().trim(),
                EmergencyManager.getInstance().getPatient(CountryCodes.eVisibility.PUBLIC).getId());
        // A missing position leaves the coordinates untouched.
        if (location != null) {
            info.setLat(location.getLatitude());
            info.setLng(location.getLongitude());
        }
        if (address != null) {
            // Only the first address line is sent, with postal code, locality and country name.
            info.setAddress(address.getAddressLine(0));
            info.setPostalCode(address.getPostalCode());
            info.setCity(address.getLocality());
            info.setCountry(address.getCountryName());
        }
        super.showLoading();
        AccessManager.getInstance().sendEmergencyInfo(info, this);
    }

    @Override
    public void onSuccess(EmergencyInfo info) {
        super.hideLoading();
        // Kept in EmergencyManager for the phone validation step.
        EmergencyManager.getInstance().setEmergencyInfo(info);
        // Until the code is typed (or the home button abandons it), the next login resumes here.
        AppPreferences.setEmergencyProcessPending(true);
        Intent intent = new Intent(this, PhoneValidationActivity.class);
        // The flag tells PhoneValidationActivity to run in emergency mode.
        intent.putExtra("EXTRA_COMES_FROM_EMERGENCY", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        super.hideLoading();
        super.showError(errorCode);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        this.location = location;
        // Cleared first, so that an address from an older point is never sent with new
        // coordinates.
        address = null;
        try {
            // One result at most; an IOException (no geocoding service) or an
            // IllegalArgumentException (coordinates out of range) leaves address null.
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) address = addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            // no address for this point: the coordinates alone are sent
        }
        // Shows the first address line, or "lat, lng" when there is none, for example "48.85,
        // 2.35".
        locationText.setText(getString(R.string.emergency_location, address != null && address.getAddressLine(0) != null
                ? address.getAddressLine(0) : location.getLatitude() + ", " + location.getLongitude()));
    }

    @Override
    public void onError(LocationTracker.LocationError error) {
        // When permission is missing and requestPermissionIfNeeded returns true, the answer
        // arrives in onRequestPermissionsResult, so the text is left as it is; any other error
        // shows the position as unavailable.
        if (error == LocationTracker.LocationError.PERMISSION_REQUIRED
                && requestPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION)) {
            return;
        }
        locationText.setText(R.string.emergency_location_unavailable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION) return;
        // An empty result, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationTracker.startLocationUpdates();
        } else {
            locationText.setText(R.string.emergency_location_unavailable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the location settings dialog that LocationTracker opened
        if (requestCode == 100) {
            // OK starts location updates again; any other result shows the position as
            // unavailable.
            if (resultCode == RESULT_OK) {
                locationTracker.startLocationUpdates();
            } else {
                locationText.setText(R.string.emergency_location_unavailable);
            }
        }
    }
}
