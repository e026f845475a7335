// Stand-in for Unity's engine class (not Unity's code): it holds the activity that the player runs in
// and logs each message that Unity's scripts would receive, under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + " " + method + " " + text);
    }
}
