// Stand-in for the attribution SDK: it keeps and logs the Android id that the app hands it.
package com.appsflyer;

import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String androidId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
        Log.i("AppsFlyer", "androidId=" + androidId);
    }
}
