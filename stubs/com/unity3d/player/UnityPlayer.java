/* Stand-in for the Unity player, which is not rebuilt here: only what GPSTest uses. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity that hosts the player; Unity's scripts reach the plug-in through it. */
    public static Activity currentActivity;
}
