/*
 * Application class whose onCreate only calls the base class; it also holds a log tag and constant
 * channel and product id strings.
 */
package com.miderio.fishingonline;

import android.app.Application;

public class MainApplication extends Application {

    static final String TAG = "Fabric";

    public static final String CHANNEL_ID = "32400";
    public static final String PRODUCT_ID = "600035";


    @Override
    public void onCreate() {
        super.onCreate();
    }
}
