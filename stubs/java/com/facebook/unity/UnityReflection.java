// Stand-in for the Facebook SDK's Unity wrapper: reaches the Unity player's activity and messages.
package com.facebook.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityReflection {
    public static Activity GetUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void SendMessage(String unityObject, String unityMethod, String message) {
        UnityPlayer.UnitySendMessage(unityObject, unityMethod, message);
    }
}
