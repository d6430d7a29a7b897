/*
 * Drives the bridge's Android entry points the way the game and the system reach them, using
 * Robolectric shadows for device state and for the looper. Each test starts the game activity,
 * which sets UnityPlayer.currentActivity and hands launch intents to GcmBridge. Because the bridge
 * keeps its caches in static fields that live across tests, newProcess runs before every test and
 * resets them to the values a fresh process would have. Two helpers, registerAndWait and
 * receiveGcm, push queued asynchronous work through to the end so that the assertions see finished
 * results.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of ../shared/JOBS.md, run as the game and Android run them. The code keeps its state
 * in statics for the whole process, so each test first puts back the state a new process has.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Application app;

	@Before
	public void newProcess() throws Exception {
		// Robolectric builds a new application for each test, so this reference has to be fetched
		// again every time.
		app = RuntimeEnvironment.getApplication();
		// The private caches are reset by reflection; if one were left set, a cached device ID,
		// bridge or referrer check from an earlier test would leak into the next one.
		setStatic(DeviceUIDHelper.class, "startedToCache", false);
		setStatic(DeviceUIDHelper.class, "cachedDeviceUID", null);
		setStatic(GcmBridge.class, "instance", null);
		setStatic(InstallSourceBroadcastReceiver.class, "checkedTestDevice", false);
		setStatic(InstallSourceBroadcastReceiver.class, "isTestDevice", false);
		// These two fields are accessible, so they are cleared directly rather than through
		// setStatic.
		LaunchFromURL.launchURL = null;
		UnityPlayer.currentActivity = null;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * setup() runs create, start and resume. A null intent is accepted and gives the game its
	 * default launch.
	 */
	private static ActivityController<UnityPlayerNativeActivity> startGame(Intent intent) {
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
	}

	/**
	 * Matches when any log entry under the tag contains the text, so a check passes however many
	 * other lines were logged.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void launcherStartsTheGame() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityPlayerNativeActivity.class.getName(), launch.getComponent().getClassName());
		Activity game = startGame(launch).get();
		assertSame(game, UnityPlayer.currentActivity);
		// A plain launch carries no linkID extra, so no notification is pending.
		assertFalse(GcmBridge.getInstance().hasRemoteNotifications());
	}

	@Test
	public void musicActiveIsAskedWithTheGameSilenced() {
		startGame(null);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		assertTrue(CheckAudioPlaying.isMusicActive());
		shadowOf(audio).setIsMusicActive(false);
		assertFalse(CheckAudioPlaying.isMusicActive());
		List<ShadowLog.LogItem> fmod = ShadowLog.getLogsForTag("FMOD");
		// The last two FMOD lines must end in false and then true, which means the audio device
		// was stopped and started again around the query.
		assertTrue(fmod.get(fmod.size() - 2).msg.endsWith("false"));
		assertTrue(fmod.get(fmod.size() - 1).msg.endsWith("true"));

		// Once the current activity is not the game activity, the query returns false even while
		// music is playing, and it logs why.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(audio).setIsMusicActive(true);
		assertFalse(CheckAudioPlaying.isMusicActive());
		assertTrue(logged("CheckAudioPlaying", "not a unity player native activity"));
	}

	@Test
	public void deviceUIDFallsBackToStoredTelephonyThenNewDevID() throws Exception {
		startGame(null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("t1");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		app.getSharedPreferences("devid", Context.MODE_PRIVATE).edit().putString("devid", "d1").commit();
		DeviceUIDHelper.DeviceUID uid = DeviceUIDHelper.getCacheDeviceUIDNow();
		// The stored devid "d1" takes precedence over the telephony ID "t1".
		assertEquals("androidID:d1", uid.getID());
		assertFalse(uid.getUsingAdvertisingID());

		app.getSharedPreferences("devid", Context.MODE_PRIVATE).edit().clear().commit();
		// The UID is cached statically, so the process has to be reset before a different result
		// can show up.
		newProcess();
		startGame(null);
		assertEquals("androidID:t1", DeviceUIDHelper.getCacheDeviceUIDNow().getID());

		newProcess();
		startGame(null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
				.setMacAddress(null);
		String id = DeviceUIDHelper.getCacheDeviceUIDNow().getID();
		// With no stored, telephony or MAC ID left, a new 36-character ID is generated and saved
		// under "devid". The next assertion checks that it was saved.
		assertTrue(id.matches("androidID:[0-9a-f-]{36}"));
		assertEquals(id, "androidID:" + app.getSharedPreferences("devid", Context.MODE_PRIVATE)
				.getString("devid", null));
	}

	@Test
	public void allIDsArePrefixedInOrderWithoutEmptyOnes() {
		startGame(null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("t1");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// An empty MAC address is left out, which leaves three entries in the fixed order of
		// Android ID, telephony ID and stored devid.
		shadowOf(wifi.getConnectionInfo()).setMacAddress("");
		app.getSharedPreferences("devid", Context.MODE_PRIVATE).edit().putString("devid", "d1").commit();
		assertArrayEquals(new String[] {"androidID:a1", "androidTMID:t1", "androidDevID:d1"},
				DeviceUIDHelper.getAllIDs());
	}

	/** Stands for a device on which Google Play services are installed and current. */
	@Implements(GooglePlayServicesUtil.class)
	public static class ShadowPlayServicesPresent {
		@Implementation
		public static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	private static String registerAndWait(boolean force) throws Exception {
		GcmBridge.getInstance().register(force, "p1");
		// Runs the work posted to the main looper. Then an empty task is queued on the serial
		// executor and waited for; because that executor runs tasks one at a time in order, get()
		// returns only after every task queued before it has finished.
		ShadowLooper.idleMainLooper();
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get();
		return GcmBridge.getInstance().getRegistrationID();
	}

	@Test
	@Config(shadows = ShadowPlayServicesPresent.class)
	public void registrationIsStoredAndReusedUnlessForced() throws Exception {
		Activity game = startGame(null).get();
		String id = registerAndWait(false);
		assertTrue(id.startsWith("p1:"));
		assertEquals(id, game.getSharedPreferences("UnityPlayerActivity", Context.MODE_PRIVATE)
				.getString(GcmBridge.REGISTRACTION_ID_KEY, null));
		assertEquals(id, registerAndWait(false));
		// Forcing registration asks for a new ID, and each new ID has a random part, so it differs
		// from the stored one.
		assertNotEquals(id, registerAndWait(true));
	}

	@Test
	public void noRegistrationWithoutPlayServices() throws Exception {
		startGame(null);
		assertNull(registerAndWait(false));
		// Without the shadow, Play services are reported missing, so no ID is stored and an error
		// dialog is expected.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private List<Notification> receiveGcm(Bundle extras) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing old notifications first means the returned list holds only those posted for
		// this message.
		nm.cancelAll();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtras(extras);
		app.sendBroadcast(gcm);
		// Delivers the broadcast to GcmBroadcastReceiver, which records the wakeful service start
		// that is read next.
		ShadowLooper.idleMainLooper();
		Intent toService = shadowOf(app).getNextStartedService();
		// The service is started by hand because Robolectric only records service starts and does
		// not run them.
		Robolectric.buildService(GcmIntentService.class, toService).create().startCommand(0, 1);
		// All loopers are idled, not just the main one, so that work the service posts on any of
		// them has finished before the notifications are read.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void gcmMessagePostsNotificationOpeningTheGame() {
		Bundle extras = new Bundle();
		extras.putString("message", "hello");
		extras.putString("default", "fallback");
		extras.putString("linkID", "L1");
		Notification n = receiveGcm(extras).get(0);
		assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("ic_stat_notify_app", "drawable",
				app.getPackageName()), n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("L1", open.getStringExtra("linkID"));

		extras.remove("message");
		// When "message" is missing, the text falls back to "default", and with neither one no
		// notification is posted.
		assertEquals("fallback", receiveGcm(extras).get(0).extras.getString(Notification.EXTRA_TEXT));
		extras.remove("default");
		assertTrue(receiveGcm(extras).isEmpty());
	}

	@Test
	public void notificationLinkIsCountedAndConsumedOnce() {
		ActivityController<UnityPlayerNativeActivity> game = startGame(new Intent().putExtra("linkID", "L1"));
		GcmBridge bridge = GcmBridge.getInstance();
		assertTrue(bridge.hasRemoteNotifications());
		game.newIntent(new Intent().putExtra("linkID", "L2"));
		// Only the newest linkID, L2, is returned, and consuming it clears the pending state.
		assertEquals("L2", bridge.consumeRemoteNotificationsAndGetAction());
		assertFalse(bridge.hasRemoteNotifications());
		assertNull(bridge.consumeRemoteNotificationsAndGetAction());
		// An intent without a linkID leaves nothing pending.
		game.newIntent(new Intent().putExtra("other", "x"));
		assertFalse(bridge.hasRemoteNotifications());
	}

	/** A receiver of another plug-in that the referrer is forwarded to. */
	public static class ForwardedReceiver extends BroadcastReceiver {
		/**
		 * Static, so the test can read it after the broadcast has been delivered; it holds the
		 * last intent received.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void installReferrerIsSavedForwardedAndConsumedOnce() throws Exception {
		startGame(null);
		ComponentName self = new ComponentName(app, InstallSourceBroadcastReceiver.class);
		ActivityInfo info = app.getPackageManager().getReceiverInfo(self, PackageManager.GET_META_DATA);
		info.metaData = new Bundle();
		info.metaData.putString("ForwardedReceiver.1", ForwardedReceiver.class.getName());
		// Lists this device's own ID as a test device, which is the case in which the debug line
		// checked below is expected.
		info.metaData.putString("TestDeviceID.1", DeviceUIDHelper.getCacheDeviceUIDNow().getID());
		// Registers the edited meta-data so that the receiver finds it when it looks up its own
		// info.
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm=1"));
		ShadowLooper.idleMainLooper();
		assertEquals("utm=1", ForwardedReceiver.received.getStringExtra("referrer"));
		assertEquals(ForwardedReceiver.class.getName(), ForwardedReceiver.received.getComponent().getClassName());
		assertTrue(logged("Unity", "REF DEBUG(JAVA): onReceive referrer=utm=1"));
		assertEquals("utm=1", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
		assertNull(InstallSourceBroadcastReceiver.consumeAndReturnReferrer());

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		ShadowLooper.idleMainLooper();
		// A referrer broadcast with no extra is stored as an empty string, not null.
		assertEquals("", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
	}

	@Test
	public void linkStoresURLAndBringsTheGameForward() {
		startGame(null);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rapala://open/7"));
		assertEquals(LaunchFromURL.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		LaunchFromURL link = Robolectric.buildActivity(LaunchFromURL.class, view).setup().get();
		assertTrue(logged("Unity", "Aragog.HandleURL()"));
		Intent next = shadowOf(link).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masking the flags checks only these two and ignores any others the activity adds.
		assertEquals(flags, next.getFlags() & flags);
		assertTrue(link.isFinishing());
		assertEquals("rapala://open/7", LaunchFromURL.popLaunchURL());
		// The URL is handed out once, and a second pop returns null.
		assertNull(LaunchFromURL.popLaunchURL());
	}
}
