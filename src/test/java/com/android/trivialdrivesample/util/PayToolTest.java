/*
 * Robolectric tests of PayTool against the Device test store. Each test starts MainActivity, calls
 * PayTool, answers the store's purchase screen by replaying activity results, and then reads the
 * messages sent to the game and the polists file of saved orders. The main looper is idled after
 * each step because IabHelper posts its listener calls there. The cases cover paid, cancelled and
 * unpaid purchases, order deletion, restoring owned purchases at setup, and results that are not
 * the store's.
 */
package com.android.trivialdrivesample.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miderio.fishingonline.Game;
import com.miderio.fishingonline.MainActivity;
import com.miderio.fishingonline.start.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PayToolTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = Device.launch().get();
    }

    /**
     * Idling lets the service connection and the posted listener calls run, so setup has finished
     * when this returns.
     */
    private void init() {
        PayTool.InitPayTool("key", "Shop", true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys sku for order and answers the store's screen with resultCode. */
    private JSONObject buy(String sku, String order, int resultCode) throws Exception {
        // Reads the request code PayTool gave startIntentSenderForResult, so the replayed result
        // passes handleActivityResult's check.
        PayTool.BugProduct(sku, order);
        int requestCode = shadowOf(main).getLastIntentSenderRequest().requestCode;
        shadowOf(main).callOnActivityResult(requestCode, resultCode, Device.store.purchaseResult());
        shadowOf(Looper.getMainLooper()).idle();
        // A message looks like Shop.OrderMessage({...}); the text between the first '(' and the
        // final ')' is parsed as JSON.
        String last = Game.last();
        return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
    }

    /**
     * Returns the saved orders' text, or "" when the file was never written.
     */
    private String saved() throws Exception {
        File file = new File(main.getFilesDir(), "polists");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void aPaidPurchaseIsSavedSentConsumedAndResentAfterANewInit() throws Exception {
        init();
        assertEquals("Shop.PayInitCallBack(1)", Game.last());
        Device.store.setPaid(true);
        JSONObject order = buy("gold100", "order-7", Activity.RESULT_OK);
        assertEquals(0, order.getInt("state"));
        assertEquals("order-7", order.getString("OrderID"));
        assertEquals("gold100", order.getString("ProductId"));
        // SignData is itself JSON, and its original field equals JsonData.
        assertEquals(order.getString("JsonData"), new JSONObject(order.getString("SignData")).getString("original"));
        assertTrue(saved().contains("order-7"));
        assertTrue(Device.store.getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        Device.newProcess();
        init();
        assertTrue(Game.messages().contains("Shop.OrderMessage(" + new JSONObject().put("OrderID", "order-7")
                .put("SignData", order.getString("SignData")).put("state", 1).put("ProductId", "")
                .put("JsonData", "").put("Signature", "") + ")"));
    }

    @Test
    public void anUnpaidPurchaseIsBackedOutOrFailed() throws Exception {
        // Without setPaid(true) nothing is paid: a cancel gives state 101, an OK result gives 100,
        // and neither is saved.
        init();
        assertEquals(101, buy("gold100", "order-7", Activity.RESULT_CANCELED).getInt("state"));
        assertEquals(100, buy("gold100", "order-8", Activity.RESULT_OK).getInt("state"));
        assertEquals("", saved());
    }

    @Test
    public void deleteOrderRemovesAKnownOrderOnly() throws Exception {
        // An unknown id leaves the file as it was; a known id removes only that order.
        init();
        Device.store.setPaid(true);
        buy("gold100", "order-7", Activity.RESULT_OK);
        buy("gold200", "order-8", Activity.RESULT_OK);
        PayTool.DeleteOrder("order-unknown");
        assertTrue(saved().contains("order-7") && saved().contains("order-8"));
        PayTool.DeleteOrder("order-7");
        assertFalse(saved().contains("order-7"));
        assertTrue(saved().contains("order-8"));
    }

    @Test
    public void ownedPurchasesAreRestoredAndConsumedAtSetup() throws Exception {
        // The purchase is made on the store directly before init, as if it were bought in an
        // earlier run; setup then sends it with state 1, saves it and consumes it.
        Device.store.setPaid(true);
        Device.store.getBuyIntent(3, main.getPackageName(), "gold100", "inapp", "order-5");
        Device.store.purchaseResult();
        init();
        JSONObject order = new JSONObject(Game.last().substring("Shop.OrderMessage(".length(), Game.last().length() - 1));
        assertEquals(1, order.getInt("state"));
        assertEquals("order-5", order.getString("OrderID"));
        assertTrue(saved().contains("order-5"));
        assertTrue(Device.store.getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void aPurchaseBeforeSetupIsIgnoredAndOtherResultsAreNotTheStores() throws Exception {
        // BugProduct before init starts no purchase screen. After init, a result under a request
        // code PayTool did not issue sends the game no message.
        PayTool.BugProduct("gold100", "order-7");
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        init();
        PayTool.BugProduct("gold100", "order-8");
        int messages = Game.messages().size();
        shadowOf(main).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        assertEquals(messages, Game.messages().size());
    }
}
