package com.welronix.unityjavabridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

/**
 * LaunchFromURL Activity: This activity is used to launch the game
 * when the user clicks or taps on a matching URL. It does minimal work:
 * it stores the URL, notifies Unity if it is running, then launches the
 * Unity activity and finishes itself.
 */
public class LaunchFromURL extends Activity {

    /**
     * Holds the link until popLaunchURL reads it; a newer link overwrites an unread one.
     */
    public static String launchURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the deep link from the intent
        Uri uriUsedToLaunch = getIntent().getData();
        launchURL = uriUsedToLaunch.toString();

        // If the activity is in memory, send the unity message to read the
        // URL
        if (UnityPlayer.currentActivity != null) {
            // The message carries no URL, so launchURL must be set before it is sent.
            UnityPlayer.UnitySendMessage("Aragog", "HandleURL", "");
        }

        // Create an intent to launch the Unity Activity
        Intent launchUnityActivityIntent = new Intent(getApplicationContext(),
                UnityPlayerNativeActivity.class);

        // Set flags so we can send intents to currently running activity
        launchUnityActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Finally finish this activity and have the unity native activity pop
        // to the foreground
        startActivity(launchUnityActivityIntent);
        finish();
    }

    /**
     * Returns the URL once; later calls get null until another link arrives.
     */
    public static String popLaunchURL() {
        String returnValue = launchURL;
        launchURL = null;
        return returnValue;
    }

}
