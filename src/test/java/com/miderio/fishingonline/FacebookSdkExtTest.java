/*
 * Robolectric tests of the FacebookSdkExt calls made from Unity. Each call starts a share activity
 * from MainActivity; the test builds that activity itself, catches the request it sends on,
 * answers it, and checks the reply sent to the game object named in Init. Replies are matched to
 * calls by callbackId. The image share is the one case that MainActivity answers, with no separate
 * share activity.
 */
package com.miderio.fishingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.miderio.fishingonline.start.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookSdkExtTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = Device.launch().get();
        // Names the game object every reply is addressed to; here it is FbObj.
        FacebookSdkExt.Init("FbObj");
    }

    /** Starts the share activity that the last call asked for; returns the other app's request. */
    private ShadowActivity.IntentForResult open(Activity[] share) throws Exception {
        // Robolectric only records started activities, so the share activity is rebuilt from the
        // recorded intent's class and run through setup, which calls onCreate and shows the
        // dialog.
        Intent intent = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Discards the matching entry from main's for-result record, so a later call reads only
        // its own request.
        shadowOf(main).getNextStartedActivityForResult();
        share[0] = Robolectric.buildActivity(cls, intent).setup().get();
        return shadowOf(share[0]).getNextStartedActivityForResult();
    }

    private JSONObject answer(Activity share, ShadowActivity.IntentForResult request, int resultCode, Intent data) throws Exception {
        // Delivers the answer to the share activity as if the other app had returned; the activity
        // must then be finishing.
        shadowOf(share).receiveResult(request.intent, resultCode, data);
        assertTrue(share.isFinishing());
        String last = Game.last();
        return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
    }

    @Test
    public void aMessengerLinkShareReportsCompletion() throws Exception {
        Activity[] share = new Activity[1];
        // A link share goes to the com.facebook.orca package with the link extra; RESULT_OK with
        // no data reports didComplete true under callbackId 7.
        FacebookSdkExt.MessengerShareLink("Catch", "https://a.example/x", "Big fish", "https://a.example/i.png", 7);
        ShadowActivity.IntentForResult request = open(share);
        assertEquals("com.facebook.orca", request.intent.getPackage());
        assertEquals("https://a.example/x", request.intent.getStringExtra("link"));
        JSONObject reply = answer(share[0], request, Activity.RESULT_OK, null);
        assertTrue(Game.last().startsWith("FbObj.OnFacebookSdkExtMessengerShareImage("));
        assertEquals(7, reply.getInt("callbackId"));
        assertTrue(reply.getBoolean("didComplete"));
    }

    @Test
    public void anAppInviteReportsCancelAndSendsThePromotionOnlyAsAPair() throws Exception {
        Activity[] share = new Activity[1];
        // With text and code given, promo_code is CODE1 and destination 1 gives MESSENGER; a
        // cancel reports cancelled true under callbackId 9. With a null code, promo_text is not
        // sent either, and destination 0 gives FACEBOOK.
        FacebookSdkExt.AppInvite("https://a.example/app", "https://a.example/p.png", "Join", "CODE1", 1, 9);
        ShadowActivity.IntentForResult request = open(share);
        assertEquals("CODE1", request.intent.getStringExtra("promo_code"));
        assertEquals("MESSENGER", request.intent.getStringExtra("destination"));
        JSONObject reply = answer(share[0], request, Activity.RESULT_CANCELED, null);
        assertTrue(Game.last().startsWith("FbObj.OnFacebookSdkExtAppInvite("));
        assertEquals(9, reply.getInt("callbackId"));
        assertTrue(reply.getBoolean("cancelled"));

        FacebookSdkExt.AppInvite("https://a.example/app", null, "Join", null, 0, 10);
        request = open(share);
        assertFalse(request.intent.hasExtra("promo_text"));
        assertEquals("FACEBOOK", request.intent.getStringExtra("destination"));
    }

    @Test
    public void aPhotoShareReportsTheError() throws Exception {
        Activity[] share = new Activity[1];
        FacebookSdkExt.SharePhoto("https://a.example/i.png", 11);
        ShadowActivity.IntentForResult request = open(share);
        assertEquals("https://a.example/i.png", request.intent.getStringExtra("photo"));
        // An error extra in the result comes back as error, with neither didComplete nor cancelled
        // set.
        JSONObject reply = answer(share[0], request, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertTrue(Game.last().startsWith("FbObj.OnFacebookSdkExtSharePhoto("));
        assertEquals(11, reply.getInt("callbackId"));
        assertEquals("no network", reply.getString("error"));
        assertFalse(reply.has("didComplete") || reply.has("cancelled"));
    }

    @Test
    public void aMessengerImageShareAnswersThroughTheMainActivity() throws Exception {
        // The image share sends ACTION_SEND straight from MainActivity with the path as a file
        // URI, so the result is fed to main and the reply carries only the callbackId.
        FacebookSdkExt.MessengerShareImage("/sdcard/shot.png", "{\"room\":1}", "https://a.example/e", 12);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, request.intent.getAction());
        assertEquals("file:///sdcard/shot.png", request.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("FbObj.OnMessengerShareImage({\"callbackId\":12})", Game.last());
    }
}
