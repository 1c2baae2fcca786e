// Stand-in for com.google.firebase:firebase-iid (not served), class
// com.google.firebase.iid.FirebaseInstanceIdService. Written from the app's use (subclassed,
// onTokenRefresh overridden). A run starts the service (or calls onTokenRefresh) to announce a
// new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service told when the instance's push token changes: each start calls
 * onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

	/** Called when the token may have changed; does nothing unless overridden. */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		stopSelfResult(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
