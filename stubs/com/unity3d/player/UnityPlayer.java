package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import org.fmod.FMODAudioDevice;

/**
 * Stand-in for the Unity engine's player, which no registry serves: it records the activity that
 * runs the game, owns the audio device and logs the messages sent to the game's scripts.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/** Named as the engine names it; CheckAudioPlaying reads it by that name. */
	private FMODAudioDevice r;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
		r = new FMODAudioDevice();
		r.start();
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
