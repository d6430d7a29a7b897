package org.fmod;

import android.util.Log;

/**
 * Stand-in for the Unity engine's FMOD audio output, which no registry serves: it only keeps
 * whether it runs, and logs each change.
 */
public class FMODAudioDevice {
	private boolean running;

	public void start() {
		running = true;
		Log.i("FMOD", "audio device running=" + running);
	}

	public void stop() {
		running = false;
		Log.i("FMOD", "audio device running=" + running);
	}
}
