/*
 * Reads the current push registration token whenever it changes and passes it to
 * AppPreferences.setPushToken.
 */
package fr.lanrero.lanrero.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.lanrero.lanrero.utils.AppPreferences;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		// The token is read from the shared instance, since onTokenRefresh receives no argument.
		final String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		// Save a reference of registration token
		AppPreferences.setPushToken(refreshedToken);
	}
}
