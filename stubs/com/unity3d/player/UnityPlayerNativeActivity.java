package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's game activity, which no registry serves: it creates the player.
 */
public class UnityPlayerNativeActivity extends Activity {
	/** Named as the engine names it; CheckAudioPlaying reads it by that name. */
	private UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
	}
}
