/*
 * Turns incoming push data payloads into app actions. An "activity" message posts a notification
 * that opens ConnectionActivity, marked as coming from a notification. A "logout" message sets a
 * preference flag, but only while a user is connected. Any other "notif" value is ignored.
 */
package fr.lanrero.lanrero.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.views.ConnectionActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Check if message contains a data payload.
		if(remoteMessage.getData() != null) {
			// Only the data map is read; any notification part of the message is not used here.
			handleNotification(remoteMessage.getData());
		}
	}

	private void handleNotification(Map<String, String> payload) {
		final String notifStatus = payload.get("notif");
		// The "notif" key selects the action. When it is absent, get returns null, so neither
		// branch matches and nothing happens.
		if("activity".equals(notifStatus)) {
			final Intent intent = new Intent(this, ConnectionActivity.class);
			// ConnectionActivity can read this extra to tell a launch from a tapped notification
			// apart from a normal start.
			intent.putExtra("EXTRA_COMES_FROM_NOTIF", true);
			// NEW_TASK is needed to start an activity from a service. CLEAR_TASK drops any
			// existing task, so the tap always lands on a fresh ConnectionActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// FLAG_ONE_SHOT lets the pending intent fire only once. With request code 0, every
			// notification shares the same pending intent slot.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

			// This channel id must equal the one created for Android O and later below, or the
			// notification has no valid channel there.
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PUSH_NOTIF_CHANNEL_PUBLIC_ACTIVITY");
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
			notificationBuilder.setSmallIcon(R.drawable.ic_push_notif_white);

			notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

			// Set title / text
			if(payload.get("title") != null) {
				notificationBuilder.setContentTitle(payload.get("title"));
			}
			// The body is set both as the collapsed text and as BigTextStyle text, so long
			// messages can expand instead of being cut off.
			if(payload.get("body") != null) {
				final String content = payload.get("body");
				notificationBuilder.setContentText(content);
				final NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
						.bigText(content);
				notificationBuilder.setStyle(bigStyle);
			}

			final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationBuilder.setSound(defaultSoundUri);

			final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			// Notification channels exist only from Android O onward. Creating a channel with an
			// id that already exists does not reset its user settings.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("PUSH_NOTIF_CHANNEL_PUBLIC_ACTIVITY",
						getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT);

				notificationBuilder.setChannelId("PUSH_NOTIF_CHANNEL_PUBLIC_ACTIVITY");

				if(notificationManager != null) {
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}

			if(notificationManager != null) {
				// Id 0 is fixed, so each new notification replaces the previous one rather than
				// stacking.
				notificationManager.notify(0, notificationBuilder.build());
			}
		}
		else if("logout".equals(notifStatus)) {
			if(AppPreferences.getConnectedUser() != null) {
				AppPreferences.setLogoutFromOtherDevices(true);
			}
		}
	}
}
