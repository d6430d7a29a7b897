package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's plain game activity, which no registry serves; GcmBridge names
 * its preferences after it.
 */
public class UnityPlayerActivity extends Activity {
}
