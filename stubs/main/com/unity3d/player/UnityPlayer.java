package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity host (not rebuilt): each message a plug-in sends to a Unity object is
 * logged under the tag "UnityPlayer" as "object.method(message)", so a run can read it.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
