package com.welronix.unityjavabridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Builds one device identifier per process on a background thread, preferring the advertising ID.
 * Callers may block until it is ready.
 */
public class DeviceUIDHelper {
	private static Object deviceUIDLock = new Object();
	private static boolean startedToCache;
	private static DeviceUID cachedDeviceUID;

	public static void cacheDeviceUIDNow() {
		synchronized (deviceUIDLock) {
			// startedToCache is never reset, so the lookup starts at most once per process. Later
			// calls return at once.
			if (!startedToCache) {
				startedToCache = true;
				cachedDeviceUID = null;
				// The lookup runs on its own thread because the advertising ID query blocks.
				new Thread() {
					@Override
					public void run() {
						doRefreshDeviceUID();
					}
				}.start();
			}
		}
	}

	public static class DeviceUID {
		private boolean usingAdvertisingID;
		private boolean optedOut;
		private String id;

		public DeviceUID(boolean usingAdvertisingID, boolean optedOut, String id) {
			super();
			this.usingAdvertisingID = usingAdvertisingID;
			this.optedOut = optedOut;
			this.id = id;
		}

		public boolean getUsingAdvertisingID() {
			return usingAdvertisingID;
		}

		public boolean getOptedOut() {
			return optedOut;
		}

		public String getID() {
			return id;
		}
	}

	/**
	 * Blocks the caller until the background lookup publishes a value, so it never returns null.
	 * wait() releases the lock, which lets the worker enter its synchronized block.
	 */
	public static DeviceUID getCacheDeviceUIDNow() {
		synchronized (deviceUIDLock) {
			cacheDeviceUIDNow();
			// Loops because wait can return early or spuriously.
			while (cachedDeviceUID == null) {
				try {
					deviceUIDLock.wait();
				} catch (InterruptedException e) {
					// we should never be interrupted; keep waiting.
					Log.e("Unity", "Interrupted while getting Device Advertising ID", e);
				}
			}
			return cachedDeviceUID;
		}
	}

	private static void doRefreshDeviceUID() {
		String id = null;
		AdvertisingIdClient.Info adInfo = null;
		boolean optedOut = false;
		boolean usingAdvertisingID = false;
		// The query runs outside the lock so callers of cacheDeviceUIDNow are not held up while it
		// blocks.
		try {
			adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(UnityPlayer.currentActivity
							.getApplicationContext());
			usingAdvertisingID = true;
		} catch (IllegalStateException e) {
			// using the wrong thread
			Log.e("Unity", "Probably wrong thread while trying to get UserID.",
					e);
		} catch (IOException e) {
			// we couldn't get this, we'll move on to other ways of
			// getting
			// the id.
		} catch (GooglePlayServicesRepairableException e) {
			// same as IOException
		} catch (GooglePlayServicesNotAvailableException e) {
			// same as IOException
		}
		if (adInfo != null) {
			id = adInfo.getId();
			optedOut = adInfo.isLimitAdTrackingEnabled();
		}
		synchronized (deviceUIDLock) {
			// Only the first result is kept. notifyAll runs either way to wake every waiter.
			if (cachedDeviceUID == null) {
				// With no advertising ID, the fallback id is used and the flag is cleared, so the
				// prefix matches the source. For example, a telephony id becomes "androidID:" plus
				// that id.
				if (id == null) {
					id = getAlternateID();
					usingAdvertisingID = false;
				}
				cachedDeviceUID = new DeviceUID(usingAdvertisingID, optedOut,
						(usingAdvertisingID ? "androidAdID:" : "androidID:")
								+ id);
			}
			deviceUIDLock.notifyAll();
		}
	}

	public static String getPersistentID() {
		return Settings.Secure
				.getString(
						UnityPlayer.currentActivity.getContentResolver(),
						Settings.Secure.ANDROID_ID);
	}

	/**
	 * Any failure, including a missing service, yields null.
	 */
	public static String getTelephonyID() {
		// make sure we don't throw an
		// exception.
		String ret = null;
		try {
			// get the telephone manager
			TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
					.getSystemService(Context.TELEPHONY_SERVICE);

			ret = tm.getDeviceId();
		} catch (Exception e) {
			// do nothing. Not the end of the world if we can't get this id
		}
		return ret;
	}

	public static String getMACAddress() {
		String ret = null;
		try {
			// get the wifi manager
			WifiManager wm = (WifiManager) UnityPlayer.currentActivity
					.getSystemService(Context.WIFI_SERVICE);
			ret = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			// do nothing. Not the end of the world if we can't get this id
		}
		return ret;
	}

	/**
	 * Returns the stored id. When none is stored, or reading the preferences throws, a new random
	 * id is created and stored if possible.
	 */
	public static String getDevID() {
		SharedPreferences prefs = null;
		String devID = null;
		try {
			prefs = UnityPlayer.currentActivity.getSharedPreferences("devid",
					Context.MODE_PRIVATE);
			devID = prefs.getString("devid", null);
		} catch (Exception e) {
			Log.e("Unity", "Error checking cached id for buggy device.", e);
		}
		if (devID == null) {
			// we'll make a new one if possible
			devID = UUID.randomUUID().toString();
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("devid", devID);
				edit.commit();
			}
		}
		return devID;
	}

	public static String[] getAllIDs() {
		String androidID = getPersistentID();
		// This may block until the background lookup finishes. The advertising ID already carries
		// its "androidAdID:" prefix, so it is added below without one.
		String advertisingID = !getCacheDeviceUIDNow().usingAdvertisingID ? null
				: cachedDeviceUID.id;
		String tmID = getTelephonyID();
		String macID = getMACAddress();
		String devID = getDevID();

		// Construct the list of strings
		ArrayList<String> deviceIDs = new ArrayList<String>();

		// Null or empty sources are dropped, so the array may be empty. Order is android,
		// advertising, telephony, MAC, then dev id.
		if (androidID != null && androidID.length() > 0) {
			deviceIDs.add("androidID:" + androidID);
		}
		if (advertisingID != null && advertisingID.length() > 0) {
			deviceIDs.add(advertisingID);
		}
		if (tmID != null && tmID.length() > 0) {
			deviceIDs.add("androidTMID:" + tmID);
		}
		if (macID != null && macID.length() > 0) {
			deviceIDs.add("androidMACID:" + macID);
		}
		if (devID != null && devID.length() > 0) {
			deviceIDs.add("androidDevID:" + devID);
		}

		return deviceIDs.toArray(new String[deviceIDs.size()]);
	}

	/**
	 * Tries the stored dev id, then telephony, then MAC, then getDevID. Each step runs only while
	 * the id is still null.
	 */
	private static String getAlternateID() {
		// this is called on a background thread,
		// so it could take a while, but we don't care at this point.
		String id = null;
		try {
			id = UnityPlayer.currentActivity.getSharedPreferences("devid",
					Context.MODE_PRIVATE).getString("devid", null);
		} catch (Exception e) {
			Log.e("Unity", "Error checking cached id for buggy device.", e);
		}

		if (id == null) {
			id = getTelephonyID();
		}
		if (id == null) {
			id = getMACAddress();
		}
		if (id == null) {
			id = getDevID();
		}
		return id;
	}
}
