/*
 * Keeps the data URL of the launching intent for Unity to read on demand, and forwards the data
 * URL of an activity result to the Unity object ReceiveGameObj as an OnAppMiscAwake JSON message.
 */
package com.miderio.fishingonline;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMiscHelper {
    private static String sLaunchUrl = null;
    private static String sGameObject = "ReceiveGameObj";

    /**
     * A null intent leaves the previously stored URL unchanged.
     */
    public static void HandleOnCreate(Intent intent) {
        if (intent != null)
            sLaunchUrl = intent.getDataString();

        String log = "HandleOnCreate: sLaunchUrl" + (sLaunchUrl == null ? "<null>" : sLaunchUrl);

        Log.d("AppMiscHelper", log);
    }

    /**
     * data must be non-null. Because org.json drops keys whose value is null, the message holds
     * only "url", or is {} when the URL is null.
     */
    public static void HandleOnActivityResult(int requestCode, int resultCode, Intent data){
        String url = data.getDataString();
        String appName = null;
        SendMessageAwake(url, appName);
    }

    public static String ApiGetLaunchOptionsUrl(){
        String log = "ApiGetLaunchOptionsUrl: sLaunchUrl" + (sLaunchUrl == null ? "<null>" : sLaunchUrl);
        Log.d("AppMiscHelper", log);
        return sLaunchUrl;
    }

    public static String ApiGetLaunchOptionsSourceApp(){
        return null;
    }

    private static void SendMessageAwake(String sourceUrl, String sourceAppName) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("url", sourceUrl);
            jobj.put("app", sourceAppName);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }

        String awakeMsg = jobj.toString();
        SendMessage("OnAppMiscAwake", awakeMsg);
    }

    private static void SendMessage(String method, String msg) {
        UnityPlayer.UnitySendMessage(sGameObject, method, msg);
    }
}
