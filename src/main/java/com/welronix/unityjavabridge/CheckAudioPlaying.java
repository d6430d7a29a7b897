package com.welronix.unityjavabridge;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Field;

import org.fmod.FMODAudioDevice;

/**
 * 
 * Make a Java call to see if there is a music activity that is playing.
 *
 */
public class CheckAudioPlaying {

	private static final String TAG = "CheckAudioPlaying";

	/**
	 * Checks if there is other music already playing. FMOD is shut off
	 * temporarily so we can get an accurate reading.
	 * 
	 * @return true iff there is music playing.
	 */
	public static boolean isMusicActive() {
		Activity activity = UnityPlayer.currentActivity;
		boolean result = false;
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			Log.w(TAG, "Unable to get the audio manager");
		} else {
			if (activity instanceof UnityPlayerNativeActivity) {
				UnityPlayerNativeActivity nativeActivity = (UnityPlayerNativeActivity) activity;

				try {
					// Both fields are private, so they are read by reflection. If either is
					// renamed or changes type, one of the catches below handles it and the method
					// returns false.
					Field mUnityPlayerField = UnityPlayerNativeActivity.class
							.getDeclaredField("mUnityPlayer");
					mUnityPlayerField.setAccessible(true);
					UnityPlayer unityPlayer = (UnityPlayer) mUnityPlayerField
							.get(nativeActivity);

					Field rField = UnityPlayer.class.getDeclaredField("r");
					rField.setAccessible(true);
					FMODAudioDevice audioDevice = (FMODAudioDevice) rField
							.get(unityPlayer);
					// Our own audio output is stopped before the check and restarted right after
					// it.
					audioDevice.stop();
					// Waits 200 ms so the stop has taken effect before sampling. An interrupt only
					// shortens the wait.
					try {Thread.sleep(200);} catch (InterruptedException e) {}
					boolean musicActive = audioManager.isMusicActive();
					audioDevice.start();
					result = musicActive;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG,
						"Current activity is not a unity player native activity. Unable to check if audio is playing; assuming it is not");
			}
		}
		// Stays false whenever the check could not be made.
		return result;
	}

}
