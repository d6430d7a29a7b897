/*
 * On an install broadcast, onReceive saves the "referrer" extra in private preferences, then hands
 * a copy of the intent to each receiver class named in this receiver's meta-data.
 * consumeAndReturnReferrer later reads that saved value through the current Unity activity and
 * clears it, so a second call returns null until another broadcast arrives. All debug output goes
 * through logReferrerDebug, which on its first call waits for the device UID and compares it with
 * meta-data values whose keys start with "TestDeviceID"; it logs only on a match.
 */
package com.welronix.unityjavabridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Install referrer receiver. It saves the referrer for later use on the client
 * and forwards the broadcast to the other broadcast receivers listed in its
 * meta-data.
 */
public class InstallSourceBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set on the first logReferrerDebug call, so the test-device lookup runs at most once per
	 * process.
	 */
	private static boolean checkedTestDevice = false;
	private static boolean isTestDevice = false;
	private static final String TEST_DEVICE_KEY = "TestDeviceID";
	private static final String MY_PREFS = "InstallSource_prefs";
	private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";
	private static final String REFERRER_KEY = "referrer";
	private static final String FORWARDED_RECEIVER_KEY = "ForwardedReceiver";
	
	public static String consumeAndReturnReferrer() {
		logReferrerDebug("consume called");
		String referrerString = getSavedReferrer(UnityPlayer.currentActivity);
		// An empty string saved by onReceive is still returned and cleared; only an absent value
		// gives null and skips the clear.
		if (referrerString != null) {
			clearSavedReferrer(UnityPlayer.currentActivity);
		}
		logReferrerDebug("consume done="+referrerString);
		return referrerString;
	}
	
	private static void clearSavedReferrer(Context context) {
		logReferrerDebug("Clearing");
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Putting null removes the key, so the next getSavedReferrer returns null.
			prefsEditor.putString(INSTALL_SOURCE_REFERRER, null);
			prefsEditor.commit();
		}
	}

	private static String getSavedReferrer(Context context) {
		String toReturn = null;
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			 toReturn = prefs.getString(INSTALL_SOURCE_REFERRER, null);
		}
		logReferrerDebug("getSaved="+toReturn);
		return toReturn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrerString = intent.getStringExtra(REFERRER_KEY);
		logReferrerDebug("onReceive referrer="+referrerString);
		
		String toSave;
		if (referrerString != null) {
			toSave = referrerString;
		} else {
			// A missing extra is stored as "", so consume returns "" rather than null, which still
			// shows that a broadcast arrived.
			toSave = "";
		}
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS,Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(INSTALL_SOURCE_REFERRER, toSave);
		prefsEditor.commit();

		logReferrerDebug("onReceive done");
		forwardReceipt(context, intent);
	}

	/**
	 * Returns null when the package manager cannot find this receiver or it declares no meta-data.
	 */
	private static Bundle getMetaData(Context context) {
		Bundle toReturn = null;
		try {
			ComponentName cn = new ComponentName(context,
					InstallSourceBroadcastReceiver.class);
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(cn,
					PackageManager.GET_META_DATA);
			if (ai != null) {
				toReturn = ai.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// swallow
		}
		return toReturn;
	}

	/**
	 * Forward the broadcast to any of the users of the Broadcast Receiver.
	 * <meta-data android:name="ForwardedReceiver.1" android:value="CampaignTrackingReceiver"/>
	 */
	private void forwardReceipt(Context context, Intent intent) {
		Bundle meta = getMetaData(context);
		if (meta != null) {
			for (String key : meta.keySet()) {
				// A prefix match, so keys such as "ForwardedReceiver.1" and "ForwardedReceiver.2"
				// can each name one receiver class.
				if (key.startsWith(FORWARDED_RECEIVER_KEY)) {
					String className = meta.getString(key);
					try {
						@SuppressWarnings("unchecked")
						Class<BroadcastReceiver> receiverClass = (Class<BroadcastReceiver>) Class
								.forName(className);
						BroadcastReceiver forwardedReceiver = receiverClass.newInstance();

						// Each receiver gets its own copy of the intent, with the component set to
						// its class. Any failure to load, create or run it is swallowed, and the
						// loop moves on.
						Intent newIntent = new Intent(intent);
						newIntent.setComponent(new ComponentName(context,
								className));
						forwardedReceiver.onReceive(context, newIntent);

					} catch (Throwable t) {
						// swallow. If it doesn't happen we don't much care.
					}
				}
			}
		}
	}
	
	private static void logReferrerDebug(String str) {
		if (!checkedTestDevice) {
			checkedTestDevice = true;
			
			DeviceUIDHelper.cacheDeviceUIDNow();
			// Blocks until the background lookup finishes. The ID carries an "androidAdID:" or
			// "androidID:" prefix, so meta-data values must include that prefix to match.
			DeviceUIDHelper.DeviceUID uid = DeviceUIDHelper.getCacheDeviceUIDNow();
			if (uid != null && uid.getID() != null) {
				String deviceUIDString = uid.getID();
				Bundle meta = getMetaData(UnityPlayer.currentActivity);
				if (meta != null) {
					for (String key : meta.keySet()) {
						if (key.startsWith(TEST_DEVICE_KEY)) {
							String deviceID = meta.getString(key);
							if (deviceID.equals(deviceUIDString)) {
								isTestDevice = true;
								break;
							}
						}
					}
				}
			}
		}
		if (isTestDevice) {
			Log.v("Unity", "REF DEBUG(JAVA): "+str);
		}
	}
}
