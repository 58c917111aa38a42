// Part of the start: the device and the process that the app runs in under Robolectric. It gives
// the device a connected network, a battery level, a device id, an Android id, a signed package,
// media info for the clip and the store's billing service, and clears the app's static state as a
// new process has it.
package com.miderio.fishingonline.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.StoreBillingService;
import com.miderio.fishingonline.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Properties;

public final class Device {
    public static StoreBillingService store;

    /** A new process and a ready device, then MainActivity started as the launcher starts it. */
    public static ActivityController<MainActivity> launch() throws Exception {
        newProcess();
        setUp();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is a connected Wi-Fi one from the start, and nothing here takes it away.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The level stays at 45 of 100 because this broadcast is sent once, while a device sends
        // it again as the charge changes.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082016f30820118a003020102".getBytes())};
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        // Every source, whatever its path, lasts 3000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        store = new StoreBillingService(app);
        // Binding with the store's billing action gives this in-process service, not another
        // app's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    /** A mail app that answers mailto links. */
    public static void installMailApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The app's static state as a new process has it: Robolectric keeps it from test to test. */
    public static void newProcess() throws Exception {
        set("com.miderio.fishingonline.MainActivity", "hasOnCreated", false);
        set("com.miderio.fishingonline.MainActivity", "sMainActivity", null);
        set("com.miderio.fishingonline.Fish3dPlugin", "callback", null);
        set("com.miderio.fishingonline.AppMiscHelper", "sLaunchUrl", null);
        set("com.miderio.fishingonline.CG", "instance", null);
        set("com.miderio.fishingonline.CG", "overlayLayout", null);
        set("com.android.trivialdrivesample.util.PayTool", "Instance", null);
        set("com.android.trivialdrivesample.util.PayTool", "IAP_OK", false);
        set("ly.avid.rate.RateSDK", "s_instance", null);
        set("ly.avid.rate.RateSDK", "s_is_init", false);
        set("com.kogarasi.unity.webview.WebViewPlugin", "instance", null);
        ((Properties) field("com.miderio.fishingonline.Fish3dxApp", "s_props").get(null)).clear();
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
