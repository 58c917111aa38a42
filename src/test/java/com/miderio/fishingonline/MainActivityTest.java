/*
 * Checks MainActivity's lifecycle. Start-up is expected to hand the activity to the static helpers
 * and load the config, and only one instance keeps them. Launch urls, activity results, pause,
 * resume, multi-window changes, back presses and destroy must reach the game or the helpers. Most
 * tests start with Device.launch(), then drive the activity through Robolectric's
 * ActivityController and shadows. The game's side is read from the log through Game.
 */
package com.miderio.fishingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;

import com.kogarasi.unity.webview.WebViewPlugin;
import com.miderio.fishingonline.start.Device;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsUpTheHelpersAndLoadsTheConfig() throws Exception {
        MainActivity main = Device.launch().get();
        assertFalse(main.isFinishing());
        // Start-up stores this same instance in every helper's static field; the static calls in
        // the other tests rely on these fields to reach system services.
        assertSame(main, Fish3dPlugin.sMainActivity);
        assertSame(main, Fish3dxApp.sCurrentActivity);
        assertSame(main, Fish3dxBatteryHelper.sCurrentActivity);
        assertSame(main, Fish3dxPermissionHelper.sMainActivity);
        assertSame(main, UnityPlayer.currentActivity);
        // The config loaded at start-up has set this value.
        assertEquals("release", Fish3dxApp.midas_envstr);
    }

    @Test
    public void aSecondInstanceFinishesItselfAndLeavesTheFirstOnesHelpers() throws Exception {
        MainActivity first = Device.launch().get();
        // setup() runs create, start and resume on a second instance while the first is alive.
        // That instance is expected to finish itself, and tearing it down must not clear the first
        // one's helper fields.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertSame(first, Fish3dPlugin.sMainActivity);
        assertSame(first, Fish3dxBatteryHelper.sCurrentActivity);
        assertSame(first, Fish3dxPermissionHelper.sMainActivity);
    }

    @Test
    public void theLaunchUrlIsKeptAndAResultUrlIsSentToTheGame() throws Exception {
        // newProcess and setUp are used instead of launch, so that the activity can be built with
        // a launch intent of its own.
        Device.newProcess();
        Device.setUp();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("fish3d://open?room=7"));
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("fish3d://open?room=7", AppMiscHelper.ApiGetLaunchOptionsUrl());
        // The VIEW intent carries no referrer, so no source app is expected.
        assertNull(AppMiscHelper.ApiGetLaunchOptionsSourceApp());

        // An activity result with a url is forwarded to ReceiveGameObj.OnAppMiscAwake as JSON; the
        // slashes appear as "\/" because org.json escapes them that way.
        AppMiscHelper.HandleOnActivityResult(5, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("fish3d://back")));
        assertEquals("ReceiveGameObj.OnAppMiscAwake({\"url\":\"fish3d:\\/\\/back\"})", Game.last());
    }

    @Test
    public void destroyTellsTheGameAndReleasesTheHelpers() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        final int[] calls = {0};
        // The single-element array lets the lambda change the count. The callback, registered
        // after launch, is expected to run exactly once on destroy.
        Fish3dPlugin.InitCallback(() -> calls[0]++);
        controller.pause().stop().destroy();
        assertEquals(1, calls[0]);
        assertNull(Fish3dPlugin.sMainActivity);
        assertNull(Fish3dxBatteryHelper.sCurrentActivity);
        assertNull(Fish3dxPermissionHelper.sMainActivity);
    }

    @Test
    public void pauseAndResumeReachUnityExceptInMultiWindowModeAndResumeWatchesTheBattery() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        // The launch has already registered a receiver for ACTION_BATTERY_LOW. The count of 1
        // after a pause and a resume shows that it is not registered twice.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_LOW)));
        // Clearing the log means only the pause below can produce the "pause" line.
        ShadowLog.clear();
        controller.pause();
        assertTrue(Game.logged("Unity", "pause"));
        controller.resume();
        assertTrue(Game.logged("Unity", "resume"));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_LOW)).size());

        ShadowLog.clear();
        // In multi-window mode a pause is not passed to Unity. Leaving multi-window mode
        // afterwards logs under the multTag tag instead.
        shadowOf(controller.get()).setInMultiWindowMode(true);
        controller.pause();
        assertFalse(Game.logged("Unity", "pause"));
        controller.get().onMultiWindowModeChanged(false);
        assertTrue(Game.logged("multTag", "exitMulitiWindowMode and pause"));
    }

    @Test
    public void backGoesBackInAnOpenPageThenClosesIt() throws Exception {
        MainActivity main = Device.launch().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        WebViewPlugin page = new WebViewPlugin();
        // A new page has no history, so CallEsc has nothing to handle.
        assertFalse(page.CallEsc());
        page.LoadURL("https://a.example/1");
        page.LoadURL("https://a.example/2");
        // After two loads, the first back press goes to the earlier page and the second closes the
        // page, and onKeyDown reports both as handled; then CallEsc again finds nothing open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(page.CallEsc());
    }

    @Test
    public void logOnlyCallsRunAndTheTestCallThrows() throws Exception {
        MainActivity main = Device.launch().get();
        // These calls only log. The test checks that they and a configuration change run without
        // error, and that the change logs the orientation.
        main.startWaiting();
        main.stopWaiting();
        main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
        assertTrue(Game.logged(Fish3dxApp.STR_LOG_TAG, "orientation="));
        try {
            // Expected to throw NullPointerException; reaching fail() means it did not.
            Fish3dPlugin.ThrowNullException();
            fail();
        } catch (NullPointerException expected) {
            // the game's crash-report test
        }
    }
}
