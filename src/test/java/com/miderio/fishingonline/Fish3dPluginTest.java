/*
 * Checks the static helpers that the game calls on Fish3dPlugin, Fish3dxBatteryHelper,
 * Fish3dxPermissionHelper and APPFlyer, each against Robolectric's shadows of the Android services
 * they read. Every test first launches a MainActivity through Device.launch(), which leaves that
 * instance in the helpers' static activity fields. The tests then change shadow state, such as the
 * active network, the telephony type, installed packages or the permission rationale flag. They
 * assert what the helpers report or what intent the activity started. Messages meant for the game
 * are read back from the log through Game.
 */
package com.miderio.fishingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.miderio.fishingonline.start.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class Fish3dPluginTest {
    /**
     * The activity from the latest launch, used to reach its system services and shadows; it is
     * replaced before every test.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Device.launch() gives an ActivityController, and get() takes the started activity from
        // it.
        main = Device.launch().get();
    }

    /**
     * Sets what ConnectivityManager reports as the active network: a ConnectivityManager.TYPE_*
     * value gives a connected network of that type, and any negative value, as in network(-1),
     * leaves no active network at all.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkNamesFollowTheConnectionAndItsMobileType() {
        // Before network() is called, the state is the one the launch left, which the test expects
        // to be named "wifi" and to count as available.
        assertEquals("wifi", Fish3dPlugin.GetNetworkName());
        assertTrue(Fish3dPlugin.IsNetworkAvailable());
        network(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager tel = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Paired by index with names: EDGE expects "2G", UMTS "3G" and LTE "4G", while NR has no
        // name of its own and expects "unknown".
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        String[] names = {"2G", "3G", "4G", "unknown"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(tel).setNetworkType(types[i]);
            assertEquals(names[i], Fish3dPlugin.GetNetworkName());
        }
        // With no active network the name falls back to "unknown" even though the telephony type
        // is still NR from the loop, and availability turns false.
        network(-1);
        assertEquals("unknown", Fish3dPlugin.GetNetworkName());
        assertFalse(Fish3dPlugin.IsNetworkAvailable());
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        assertEquals(Build.MODEL, Fish3dPlugin.GetPhoneModel());
        assertEquals("US", Fish3dPlugin.GetCountry());
        assertEquals("356938035643809", Fish3dPlugin.GetDeviceID());
        assertEquals("0", Fish3dPlugin.GetSimProvider());
        assertFalse(Fish3dPlugin.lowMemory());
        // The expected key is rebuilt the same way: a SHA-1 digest ("SHA" is the JDK's alias for
        // it) of the first signing certificate, Base64 encoded.
        PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES);
        byte[] sha = MessageDigest.getInstance("SHA").digest(info.signatures[0].toByteArray());
        // The helper's result is expected to end in a comma after the one encoded digest.
        assertEquals(Base64.getEncoder().encodeToString(sha) + ",", Fish3dPlugin.GetHaskKey());
    }

    @Test
    public void theAdvertisingIdIsGivenOffTheMainThreadOnly() throws Exception {
        // Called on the test's own main thread, the advertising id is expected to be empty. The
        // same call on a pool thread through supplyAsync expects 36 characters, the length of a
        // UUID in its usual hyphenated form.
        assertEquals("", Fish3dPlugin.GetGAID());
        String id = CompletableFuture.supplyAsync(Fish3dPlugin::GetGAID).get();
        assertEquals(36, id.length());
    }

    @Test
    public void batteryChargeIsAFractionAndZeroWithoutTheActivity() {
        // The launch leaves a battery level that the helper reports as 0.45, a fraction of 1
        // rather than a percent; after Destroy() drops the activity it reports exactly 0.
        assertEquals(0.45f, Fish3dxBatteryHelper.GetPowerPercent(), 0.0001f);
        Fish3dxBatteryHelper.Destroy();
        assertEquals(0f, Fish3dxBatteryHelper.GetPowerPercent(), 0f);
    }

    @Test
    public void theClipboardGetsTheTrimmedText() {
        Fish3dPlugin.SetClipboard("  code-42 ");
        // Runs the tasks queued on the main looper, so that a clipboard write posted there has
        // happened before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void downloadStorageIsFoundCreatedAndChecked() {
        // The first external files directory is expected as the path when it has room for 1024
        // bytes; a need of Long.MAX_VALUE bytes fits no volume and gives an empty string.
        String path = Fish3dPlugin.GetDownloadPathByNeedSize(1024);
        assertEquals(main.getExternalFilesDirs(null)[0].getAbsolutePath(), path);
        assertEquals("", Fish3dPlugin.GetDownloadPathByNeedSize(Long.MAX_VALUE));
        String dir = path + "/patch/1";
        assertTrue(Fish3dPlugin.CreateDirectory(dir));
        // Creating a directory that already exists is still expected to return true.
        assertTrue(Fish3dPlugin.CreateDirectory(dir));
        assertTrue(Fish3dPlugin.DirectoryCanRead(dir));
        assertTrue(Fish3dPlugin.DirectoryCanWrite(dir));
        assertTrue(Fish3dPlugin.DirectoryHasAvailableSize(dir, 1024));
        assertFalse(Fish3dPlugin.DirectoryHasAvailableSize(dir, Long.MAX_VALUE));
    }

    @Test
    public void otherAppsAreHandedTheApkTheStorePageAndTheFacebookUrl() throws Exception {
        // A path with no file behind it is expected to start nothing, so the next started activity
        // is null.
        Fish3dPlugin.InstallApk(main.getFilesDir() + "/missing.apk");
        assertNull(shadowOf(main).getNextStartedActivity());
        File apk = new File(main.getFilesDir(), "update.apk");
        apk.createNewFile();
        Fish3dPlugin.InstallApk(apk.getPath());
        // An existing file is handed off as an intent typed with the Android package archive MIME
        // type.
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());

        Fish3dPlugin.GotoAppStore("com.miderio.fishingonline");
        assertEquals("market://details?id=com.miderio.fishingonline", shadowOf(main).getNextStartedActivity().getDataString());

        assertFalse(Fish3dPlugin.OpenFaceBookApp("fb://page/1"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertTrue(Fish3dPlugin.OpenFaceBookApp("fb://page/1"));
        assertEquals("fb://page/1", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionsAreCheckedForThisAppAndRequestedOneAtATime() {
        // The test expects INTERNET to count as granted to this app and CAMERA not.
        assertTrue(Fish3dPlugin.CheckPermission(Manifest.permission.INTERNET));
        assertFalse(Fish3dPlugin.CheckPermission(Manifest.permission.CAMERA));

        // Permissions go in as one semicolon-separated string, together with the name of the game
        // method that receives the results.
        Fish3dxPermissionHelper.RequestPermissions(Manifest.permission.READ_PHONE_STATE + ";" + Manifest.permission.CAMERA, "OnPerm");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // While the first request is pending, a second one is dropped: the last requested
        // permission is still the first request.
        Fish3dxPermissionHelper.RequestPermissions(Manifest.permission.RECORD_AUDIO, "OnDropped");
        assertEquals(request, shadowOf(main).getLastRequestedPermission());

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The results are answered with the first request's own code, so the helper can match them
        // to it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each permission's result is sent as its own message, in request order. A grant gives
        // resultCode 0, and CAMERA, denied while the rationale would still be shown, gives 1.
        assertEquals(2, Game.messages().size());
        assertEquals("SDKObj.OnPerm({\"resultCode\":0,\"permissionName\":\"android.permission.READ_PHONE_STATE\"})", Game.messages().get(0));
        assertEquals("SDKObj.OnPerm({\"resultCode\":1,\"permissionName\":\"android.permission.CAMERA\"})", Game.messages().get(1));

        // Accepted now because the earlier request has had its result.
        Fish3dxPermissionHelper.RequestPermissions(Manifest.permission.CAMERA, "OnCamera");
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // A denial while the rationale flag is false gives resultCode -1.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("SDKObj.OnCamera({\"resultCode\":-1,\"permissionName\":\"android.permission.CAMERA\"})", Game.last());
    }

    @Test
    public void theAttributionSdkGetsTheAndroidId() {
        // SetAndroidID is expected to hand the device's Android id to the AppsFlyerLib stub, which
        // logs it under the AppsFlyer tag.
        APPFlyer.SetAndroidID();
        assertTrue(Game.logged("AppsFlyer", "androidId=9774d56d682e549c"));
    }
}
