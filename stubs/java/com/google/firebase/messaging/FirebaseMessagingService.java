// Stand-in for com.google.firebase:firebase-messaging (not served), class
// com.google.firebase.messaging.FirebaseMessagingService. Written from the app's use (subclassed,
// onMessageReceived overridden). A run delivers a message by starting the service with the message
// as intent extras, or by calling onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives push messages: each start intent carrying extras is turned
 * into a RemoteMessage and passed to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

	/** Called for each message delivered to the app; does nothing unless overridden. */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelfResult(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
