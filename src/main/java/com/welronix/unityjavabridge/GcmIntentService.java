package com.welronix.unityjavabridge;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prime31.UnityPlayerNativeActivity;

/**
 * Handles GCM intents on the IntentService worker thread and posts a notification for regular
 * messages.
 */
public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every exception is swallowed, and the finally block always releases the wake lock.
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				// if not a message we expect ignore
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					sendNotification(extras);
				}
			}
		} catch (Exception e) {
			/* swallow it so that we don't crash */
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void sendNotification(Bundle extras) {
		// Get the message text of the notification.
		String msg;
		// "message" takes priority over "default"; with neither key, no notification is posted.
		if (extras.containsKey("message")) {
			msg = extras.getString("message");
		} else if (extras.containsKey("default")) {
			msg = extras.getString("default");
		} else {
			// No message, just return
			return;
		}

		Resources appR = getApplicationContext().getResources();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());
		// Title and icon are looked up by name at runtime. A missing string gives id 0, getString
		// then throws, and the catch above drops the notification.
		builder.setContentTitle(appR.getString(appR.getIdentifier("app_name",
				"string", getApplicationContext().getPackageName())));

		builder.setContentText(msg);
		builder.setSmallIcon(appR.getIdentifier("ic_stat_notify_app",
				"drawable", getApplicationContext().getPackageName()));

		Intent intentToLaunch = new Intent(getApplicationContext(),
				UnityPlayerNativeActivity.class);

		if (extras.containsKey("linkID")) {
			intentToLaunch.putExtra("linkID", extras.getString("linkID"));
		}

		// A running activity is reused and receives this intent through onNewIntent instead of a
		// new instance being created.
		intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// so tapping an older one delivers the newest linkID.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intentToLaunch,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Use the current time, kept within int range, as the notification id.
		notificationManager.notify(
				(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
				builder.build());
	}
}
