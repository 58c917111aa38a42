/*
 * Checks the rating prompt. RateSDK fetches a JSON config from a server, caches it in shared
 * preferences for the day and counts app opens. It then decides when the star dialog may show, and
 * on a tap it opens the store for five stars or composes a feedback mail for fewer. The tests seed
 * the SDK's preferences file directly to act as a cached config. They tap the dialog's star views
 * and run delayed main-looper work. Each show answers the callback, which adds one string to
 * answers.
 */
package ly.avid.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.miderio.fishingonline.MainActivity;
import com.miderio.fishingonline.R;
import com.miderio.fishingonline.start.ConfigServer;
import com.miderio.fishingonline.start.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateSDKTest {
    private MainActivity main;
    private SharedPreferences shared;
    private final List<String> answers = new ArrayList<String>();
    /**
     * Records each answer as "code succ stars", leaving out the code and its space when there is
     * no error, so a run of shows can be compared as one list.
     */
    private final RateSDK.Show_callback callback = (error, result) ->
            answers.add((error == null ? "" : error.get_code() + " ") + result.is_succ() + " " + result.get_star_num());

    @Before
    public void start() throws Exception {
        main = Device.launch().get();
        // The SDK's own preferences file, named after the package plus "_rate_avidly"; tests write
        // its keys to set up state and read them to check it.
        shared = main.getSharedPreferences(main.getPackageName() + "_rate_avidly", Context.MODE_PRIVATE);
    }

    private static String config(int openAppTimes, long ttl, int maxNoticeTimes) {
        // Builds the server's JSON; openAppTimes, ttl and maxNoticeTimes are the values the tests
        // vary to allow or refuse the dialog.
        return "{\"data\":{\"storeUrl\":\"https://store.example/app\",\"emailSubject\":\"Feedback\","
                + "\"emailAddress\":\"feedback@support.example\",\"openAppTimes\":" + openAppTimes
                + ",\"ttl\":" + ttl + ",\"maxNoticeTimes\":" + maxNoticeTimes + "}}";
    }

    /** A config fetched earlier today, then init. */
    private void initFromCache(String json) {
        // session, time_divide set to now and json_data together act as a fetch made earlier
        // today, so init takes this config from the cache.
        shared.edit().putBoolean("session", true).putLong("time_divide", System.currentTimeMillis())
                .putString("json_data", json).commit();
        RateSDK.get_instance().init(main);
    }

    private void idle(long ms) {
        // Runs the main-looper tasks that fall due within the given time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tapStar(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // The 300 ms lets the delayed reaction to a star tap run before the test checks what was
        // started.
        idle(300);
    }

    @Test
    public void theConfigIsFetchedThenTakenFromTheCacheWithinTheDay() throws Exception {
        File file = File.createTempFile("feedback", ".json");
        Files.write(file.toPath(), config(3, 86400, 20).getBytes());
        // The fetch goes to a local server whose url is passed through the rate.config.url system
        // property. init returns before the fetch ends, so the test polls is_init for at most 100
        // × 50 ms, which is 5 seconds.
        ConfigServer server = ConfigServer.start(file.toPath());
        System.setProperty("rate.config.url", server.url());
        try {
            RateSDK.get_instance().init(main);
            for (int i = 0; i < 100 && !RateSDK.is_init(); i++) {
                Thread.sleep(50);
            }
        } finally {
            server.stop();
            System.clearProperty("rate.config.url");
        }
        assertTrue(RateSDK.is_init());
        assertEquals(config(3, 86400, 20), shared.getString("json_data", null));
        // The first fetch stores the config and counts 0 opens. A later init in a new process
        // takes the cached copy and raises the count to 1.
        assertEquals(0, shared.getInt("current_open_times", -1));

        Device.newProcess();
        RateSDK.get_instance().init(main);
        assertTrue(RateSDK.is_init());
        assertEquals(1, shared.getInt("current_open_times", -1));
    }

    @Test
    public void aConfigMissingAFieldIsNotApplied() {
        // Removing ttl from the config leaves the SDK not initialised and without a config.
        initFromCache(config(3, 86400, 20).replace("\"ttl\":86400,", ""));
        assertFalse(RateSDK.is_init());
        assertNull(RateSDK.get_instance().get_config());
    }

    @Test
    public void theDialogShowsOnlyWhenInitedOpenedEnoughBelowTheNoticeLimitAndPastTheTtl() {
        // Before init, show answers 1003. After init with 0 opens against openAppTimes 3, it
        // answers 1001.
        RateSDK.get_instance().show(main, "u1", callback);
        initFromCache(config(3, 86400, 2));
        RateSDK.get_instance().show(main, "u1", callback);
        assertEquals("[1003 false 0, 1001 false 0]", answers.toString());

        shared.edit().putInt("current_open_times", 3).commit();
        // With 3 opens the dialog shows. Dismissing it answers with no error code and no stars,
        // and an immediate second show within the ttl is refused with 1001.
        RateSDK.get_instance().show(main, "u1", callback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        RateSDK.get_instance().show(main, "u1", callback);
        assertEquals("[1003 false 0, 1001 false 0, false 0, 1001 false 0]", answers.toString());

        // With pre_show_time 0 the ttl has passed, but 2 shows already reach maxNoticeTimes 2, so
        // the answer is 1001; at 1 show the dialog appears.
        shared.edit().putLong("pre_show_time", 0).putInt("current_show_times", 2).commit();
        RateSDK.get_instance().show(main, "u1", callback);
        assertEquals("[1003 false 0, 1001 false 0, false 0, 1001 false 0, 1001 false 0]", answers.toString());
        shared.edit().putInt("current_show_times", 1).commit();
        RateSDK.get_instance().show(main, "u1", callback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fiveStarsOpenTheStoreAndFewerComposeTheFeedbackMail() {
        // With openAppTimes 0 and ttl 0, the dialog may show at once.
        initFromCache(config(0, 0, 20));
        RateSDK.get_instance().show(main, "u1", callback);
        // star_v is the five-star choice, answered as "true 5", and opens the storeUrl.
        tapStar(R.id.star_v);
        assertEquals("https://store.example/app", shadowOf(main).getNextStartedActivity().getDataString());

        Device.installMailApp();
        // The overload with a name and an extra string puts both into the mail subject after the
        // uid. The decoded mailto url carries subject, recipient and a body that begins with the
        // uid.
        RateSDK.get_instance().show(main, "u1", "Ann", "vip", callback);
        tapStar(R.id.star_ii);
        String mail = Uri.decode(shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(mail, mail.startsWith("mailto:?subject=Feedback UID:u1 From Ann(u1)  Android/1, vip&to=feedback@support.example&body=UID: u1"));
        assertEquals("[true 5, true 2]", answers.toString());
    }

    @Test
    public void withoutAMailAppTheAddressIsCopiedAndANoticeShown() {
        // With no app to take a mailto intent, a low rating copies the address to the clipboard
        // and shows no_email_notice followed by a space. It still answers as a success with one
        // star.
        initFromCache(config(0, 0, 20));
        RateSDK.get_instance().show(main, "u1", callback);
        tapStar(R.id.star_i);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("feedback@support.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.no_email_notice) + " ", ShadowToast.getTextOfLatestToast());
        assertEquals("[true 1]", answers.toString());
    }

    @Test
    public void theStoreAndTheMailOpenOnTheirOwn() {
        initFromCache(config(3, 86400, 20));
        Device.installMailApp();
        // The text set here is expected inside the mail. The store page is checked only after
        // idle(300), because it opens from the looper rather than during the call.
        RateSDK.get_instance().set_email_message("level 12");
        RateSDK.get_instance().send_mail(main);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertTrue(Uri.decode(mail.getDataString()).contains("level 12"));
        RateSDK.get_instance().open_market(main);
        idle(300);
        assertEquals("https://store.example/app", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
