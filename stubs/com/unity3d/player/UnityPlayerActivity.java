/* Stand-in for the Unity player's activity, which is not rebuilt here: only what GPSTest uses. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike Unity's activity, it creates no player view and only sets currentActivity.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player makes the activity that hosts it the current one.
        UnityPlayer.currentActivity = this;
    }
}
