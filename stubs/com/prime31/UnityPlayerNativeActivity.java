package com.prime31;

import android.content.Intent;
import android.os.Bundle;

import com.welronix.unityjavabridge.GcmBridge;

/**
 * Stand-in for the game's activity from a third-party Unity plug-in, which no registry serves: it
 * hands its launch and each new intent to GcmBridge.
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GcmBridge.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		GcmBridge.onNewIntent(intent);
	}
}
