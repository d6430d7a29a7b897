package com.welronix.unityjavabridge;

import com.prime31.UnityPlayerNativeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game's part under Robolectric. It starts the game activity, then
 * calls the entry points that the game's scripts call and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		print("device UID", DeviceUIDHelper.getCacheDeviceUIDNow().getID());
		print("all IDs", Arrays.toString(DeviceUIDHelper.getAllIDs()));
		print("music active", CheckAudioPlaying.isMusicActive());
		GcmBridge.getInstance().register(false, "example-project");
		print("registration ID", GcmBridge.getInstance().getRegistrationID());
		print("remote notifications", GcmBridge.getInstance().hasRemoteNotifications());
		print("referrer", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
		print("launch URL", LaunchFromURL.popLaunchURL());
	}

	private static void print(String name, Object value) {
		System.out.println(name + ": " + value);
	}
}
