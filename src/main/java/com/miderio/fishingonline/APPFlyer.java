/*
 * Reads the device's Settings.Secure ANDROID_ID through the current Unity activity and passes it
 * to the AppsFlyer SDK as Android ID data.
 */
package com.miderio.fishingonline;

import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

public class APPFlyer {
    public static void SetAndroidID() {
        String AndroidId = Settings.Secure.getString(
                UnityPlayer.currentActivity.getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AppsFlyerLib.getInstance().setAndroidIdData(AndroidId);
    }
}
