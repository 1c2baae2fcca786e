/*
 * Wraps the fused location provider for one activity. The constructor fixes the permission and
 * builds the request and callback. startLocationUpdates first checks the device location settings,
 * and registers for updates only once they pass and the permission is granted. Each update passes
 * its latest fix to the LocationListener, while settings or permission problems reach the
 * ErrorListener as a LocationError. The isRequestingUpdates flag stops repeated starts from
 * registering twice; stop and release clear it.
 */
package fr.lanrero.lanrero.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationTracker {

	private static final String TAG = "LocationTracker";

	/**
	 * PERMISSION_REQUIRED follows a failed permission check or a SecurityException. The other two
	 * values come from the settings check: one when its resolution dialog cannot be launched, the
	 * other when the settings cannot be changed at all.
	 */
	public enum LocationError {
		PERMISSION_REQUIRED,
		SETTINGS_RESOLUTION_REQUIRED_EXCEPTION,
		SETTINGS_CHANGE_UNAVAILABLE
	}

	private AppCompatActivity activity;
	private ErrorListener errorListener;
	private LocationListener locationListener;
	private LocationRequest locationRequest;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	private boolean isRequestingUpdates = false;
	private boolean hasPermission = false;
	private String permission;

	public LocationTracker(final AppCompatActivity activity,
						   final long updateInterval, final long fastestInterval, final float smallestDisplacement,
						   final boolean enableHighAccuracy, final ErrorListener listener,
						   final LocationListener locationListener) {
		this.activity = activity;
		// High accuracy needs the fine permission; otherwise only coarse is checked, and the
		// request asks for balanced power accuracy.
		this.permission = enableHighAccuracy ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;

		// Both listeners are required. This one is checked here, and the error listener is checked
		// inside configure, right after it is stored.
		if(locationListener == null) {
			throw new NullPointerException("LocationUpdateListener can not be null");
		}
		configure(updateInterval, fastestInterval, smallestDisplacement, listener, locationListener, null);
	}

	private void configure(final long updateInterval, final long fastestInterval, final float smallestDisplacement,
						   final ErrorListener listener, @NonNull final LocationListener locationListener,
						   BroadcastReceiver updatesBroadcastReceiver) {
		this.errorListener = listener;
		this.locationListener = locationListener;

		if(errorListener == null) {
			throw new NullPointerException("LocationManagerListener can not be null");
		}

		locationClient = LocationServices.getFusedLocationProviderClient(this.activity);

		locationRequest = LocationRequest.create();
		// The priority follows the permission chosen in the constructor, so permission must be set
		// before configure runs.
		locationRequest.setPriority(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(updateInterval);
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setSmallestDisplacement(smallestDisplacement);

		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult result) {
				super.onLocationResult(result);

				// Only the last location of each batch is forwarded to the listener.
				LocationTracker.this.locationListener.onLocationChanged(result.getLastLocation());
			}
		};
	}

	private void requestLocationUpdates() {
		final LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
		locationSettingsRequestBuilder.addLocationRequest(locationRequest);
		// Marks location as required for the resolution dialog that the settings check may show.
		locationSettingsRequestBuilder.setAlwaysShow(true);
		LocationSettingsRequest locationSettingsRequest = locationSettingsRequestBuilder.build();

		final Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(activity)
				.checkLocationSettings(locationSettingsRequest);
		// Listeners bound to the activity are removed when it stops, so a check that finishes
		// after that point reports nothing.
		locationSettingsResponseTask.addOnFailureListener(activity, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// Released while the check was pending: nothing to report to.
				if (errorListener == null) {
					return;
				}
				final int statusCode = ((ApiException)e).getStatusCode();
				// Status codes other than the two cases below are not reported.
				switch (statusCode) {
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						hasPermission = false;
						try {
							final ResolvableApiException resolvable = (ResolvableApiException)e;
							// Shows the system dialog to enable location. Its outcome arrives in
							// the activity's onActivityResult with request code 100, and nothing
							// here starts updates afterward; only another call to
							// startLocationUpdates does.
							resolvable.startResolutionForResult(activity, 100);
						} catch (IntentSender.SendIntentException sendEx) {
							errorListener.onError(LocationError.SETTINGS_RESOLUTION_REQUIRED_EXCEPTION);
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						hasPermission = false;
						errorListener.onError(LocationError.SETTINGS_CHANGE_UNAVAILABLE);
						break;
				}
			}
		});

		locationSettingsResponseTask.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// Released while the check was pending: no updates are registered.
				if (locationListener == null) {
					return;
				}
				locationSettingsResponse.getLocationSettingsStates();
				// Below Android 6, permissions are granted at install time, so no runtime check is
				// made.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
					hasPermission = true;
					try {
						// Calling start again while running repeats the settings check but does
						// not register a second time.
						if(!isRequestingUpdates) {
							isRequestingUpdates = true;
							// Updates are delivered on this listener's looper, which is the main
							// thread for activity-bound task listeners.
							locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
						}
						return;
					} catch(SecurityException e) {
						// Reported below as a missing permission
					}
				}
				// Reached when the permission is missing or when registration threw
				// SecurityException.
				isRequestingUpdates = false;
				hasPermission = false;
				errorListener.onError(LocationError.PERMISSION_REQUIRED);
			}
		});
	}

	public void startLocationUpdates() {
		requestLocationUpdates();
	}

	public void stopLocationUpdates() {
		isRequestingUpdates = false;
		// Removal uses the same callback object that was registered, and clearing the flag lets
		// the next start register again.
		locationClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * After release, a settings check still pending registers nothing and reports nothing.
	 */
	public void release() {
		// The error listener is cleared before stopping and the location listener after, once the
		// callback is removed, so pending settings callbacks return early.
		errorListener = null;
		hasPermission = false;
		isRequestingUpdates = false;
		stopLocationUpdates();
		locationListener = null;
	}

	public interface LocationListener {
		void onLocationChanged(final Location location);
	}

	public interface ErrorListener {
		void onError(final LocationError error);
	}
}
