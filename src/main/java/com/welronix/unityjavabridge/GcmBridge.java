package com.welronix.unityjavabridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

/**
 * Singleton that links GCM registration and received notification link IDs to Unity.
 */
public class GcmBridge {
	// TODO: at some point we might want to persist this on shutdown
	private int remoteNotificationCount;
	private String mostRecentRemoteNotificationLinkID;

	private static final String TAG = "GCM";

	public static final String REGISTRACTION_ID_KEY = "registration_id";

	private GoogleCloudMessaging gcm;
	private String projectID;

	private volatile String regid;
	private volatile boolean finishedAsyncRegister;

	/** The singleton object */
	private static GcmBridge instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized GcmBridge getInstance() {
		if (instance == null) {
			instance = new GcmBridge();
		}
		return instance;
	}

	/**
	 * Registers the application with GCM servers.
	 */
	public void register(boolean forceRegister, String projectID) {

		this.projectID = projectID;

		// Check device for Play Services APK.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);

			// forceRegister discards any stored id, and the empty regid then triggers a fresh
			// background registration.
			if (forceRegister) {
				regid = "";
			} else {
				regid = getRegistrationId(UnityPlayer.currentActivity
						.getApplicationContext());
			}

			// getRegistrationId returns "" when nothing is stored.
			if (regid.isEmpty()) {
				// Stays false until the background task has a new id, so getRegistrationID returns
				// null in the meantime.
				finishedAsyncRegister = false;
				registerInBackground();
			} else {
				finishedAsyncRegister = true;
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

	}

	public void unregister() {
		AsyncTask<Void, Void, String> bkgTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// gcm is still null here if register was never called or Play Services were
				// missing.
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(UnityPlayer.currentActivity
									.getApplicationContext());
				}
				try {
					gcm.unregister();
					// The stored id is no longer valid, so the next register gets a new one.
					finishedAsyncRegister = false;
					storeRegistrationId(UnityPlayer.currentActivity.getApplicationContext(), "");
				} catch (IOException e) {
					// we can't unregister for some reason, that is okay. Just
					// log it.
					Log.d("Unity", "GcmBridge unable to unregister.");
				}
				return null;
			}
		};
		bkgTask.execute(null, null, null);
	}

	/**
	 * Null until a registration id is known, either loaded from preferences or freshly registered.
	 */
	public String getRegistrationID() {
		return finishedAsyncRegister ? regid : null;
	}

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * does not, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		// A recoverable error shows a dialog and an unrecoverable one closes the activity. Either
		// way, no registration happens on this call.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						UnityPlayer.currentActivity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				UnityPlayer.currentActivity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REGISTRACTION_ID_KEY, regId);
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(REGISTRACTION_ID_KEY, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// The AsyncTask is created and started on the UI thread, as AsyncTask requires on older
		// Android versions.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {

					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String msg = "";
							try {
								if (gcm == null) {
									gcm = GoogleCloudMessaging
											.getInstance(UnityPlayer.currentActivity
													.getApplicationContext());
								}

								// register blocks on the network, which is why it runs in
								// doInBackground.
								regid = gcm.register(projectID);
								msg = "Device registered, registration ID="
										+ regid;

								// Set only after regid holds the new id. On any failure the flag
								// stays false, and nothing retries until register is called again.
								finishedAsyncRegister = true;

								// Persist the regID - no need to register again.
								storeRegistrationId(
										UnityPlayer.currentActivity
												.getApplicationContext(), regid);
							} catch (IOException ex) {
								msg = "Error :" + ex.getMessage();
							} catch (Exception e) {
								msg = "Error :" + e.getMessage();
							}
							return msg;
						}

						@Override
						protected void onPostExecute(String msg) {
							Log.i(TAG, msg);
						}
					}.execute(null, null, null);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The preferences file is named after UnityPlayerActivity's simple name.
		return UnityPlayer.currentActivity.getSharedPreferences(
				UnityPlayerActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	public boolean hasRemoteNotifications() {
		return remoteNotificationCount > 0;
	}

	/**
	 * Resets the count and returns the latest link id, or null if none arrived. Earlier link ids
	 * are not kept.
	 */
	public String consumeRemoteNotificationsAndGetAction() {
		remoteNotificationCount = 0;
		String toReturn = mostRecentRemoteNotificationLinkID;
		mostRecentRemoteNotificationLinkID = null;
		return toReturn;
	}

	private void addRemoteNotification(String linkID) {
		remoteNotificationCount++;
		mostRecentRemoteNotificationLinkID = linkID;
	}

	// now, the calls that are relevant to other things (activities) to know
	// notifications were received
	public static void onCreate(Bundle savedInstanceState) {
		onNewIntent(UnityPlayer.currentActivity.getIntent());
	}

	/**
	 * Runs on launch and for each new intent. An intent carrying a linkID key counts as one
	 * notification, even when its value is null.
	 */
	public static void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling
													// Bundle
			if (extras.containsKey("linkID")) {
				GcmBridge.getInstance().addRemoteNotification(
						extras.getString("linkID"));
			}

		}
	}
}
