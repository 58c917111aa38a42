/*
 * Talks to the store's billing service through a bound binder. startSetup binds it and keeps the
 * interface in mService, which the query, purchase and consume calls all use, so setup must have
 * reported success before any of them runs. Query and consume make their service call on the
 * calling thread and post the result to the listener. A purchase is split in two:
 * launchPurchaseFlow saves a request code and listener, and the host activity must pass its
 * onActivityResult to handleActivityResult, which delivers the outcome once. Every outcome is an
 * IabResult holding a store code or a negative code of this class.
 */
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Drives in-app billing (API 3) through the store's billing service: setup, the inventory of owned
 * in-app items, the purchase flow and consumption. Listeners run on the main thread. Signatures
 * are not checked here: PayTool hands them on to the game.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are the store's own; the negative codes are made here for failures that never
     * reached the store or whose reply could not be read.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Item type and Bundle keys for requests to and replies from the billing service. A misspelled
     * RESPONSE_CODE would read as success, because getResponseCode turns a missing value into 0.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * The application context, not the one passed in, so a bound service holds no reference to an
     * activity.
     */
    private final Context mContext;
    /**
     * Used to hand listener results to the main thread even when the calling method ran on another
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared when it disconnects; the query, purchase and
     * consume methods call it directly, so it must be non-null when they run.
     */
    private IInAppBillingService mService;
    /**
     * Together with mPurchaseListener this marks the flow in progress. A second launch before the
     * first result overwrites both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks that in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks run later on the main thread. The listener gets its result from
        // onServiceConnected, or at once below if the bind is refused. A later disconnect only
        // clears mService and tells no listener.
        ServiceConnection serviceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the binder in its AIDL proxy; a null result is reported as
                // billing unavailable (code 3).
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API version 3 supports in-app items for this package. Any
                    // non-zero reply, for example 3, becomes a failed IabResult carrying that same
                    // code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }
        };
        // The explicit package limits the bind to the store's app; implicit service intents are
        // refused on newer Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means no connection will ever come, so the listener is told here. On true it waits
        // for onServiceConnected.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Lists the owned in-app purchases. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service call blocks the calling thread; only the listener call is posted to the main
        // looper.
        IabResult result;
        final Inventory inv = new Inventory();
        try {
            // A null continuation token asks for the first page of owned items, and only that page
            // is read.
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(owned.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Error refreshing inventory (querying owned items).");
            } else {
                ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The data and signature lists are parallel: entry i of one belongs to entry i of
                // the other. If one purchase's JSON fails to parse, the catch below fails the
                // whole query, and inv still holds the purchases parsed before it.
                for (int i = 0; i < data.size(); i++) {
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        final IabResult finalResult = result;
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    /** Gets the buy intent for sku and starts it; the outcome comes back in handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData goes to the store as the developer payload, which Purchase later reads
            // back from the purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Saved before the intent is sent, so the listener is in place before any result
                // can arrive.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The empty Intent and zero flags add nothing to the store's intent. The outcome
                // comes back to the activity's onActivityResult under requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-zero reply, for example 3, reaches the listener with that code and a null
            // purchase.
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        final IabResult finalFailure = failure;
        // Posted even on the main thread, so the listener runs only after this method has
        // returned.
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(finalFailure, null);
            }
        });
    }

    /** Handles the result of the purchase flow; true only for the request code of that flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving when no flow is pending, return false and
        // are left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a second delivery of the same result returns false
        // instead of reaching the listener twice.
        mPurchaseListener = null;
        // The cancel check comes first, so a cancel is reported as -1005 even when data is null or
        // carries a response code.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // The response code is read for every result that is not a cancel, but it is used only
        // when resultCode is RESULT_OK. Any other resultCode gives -1006.
        int responseCode = getResponseCode(data.getExtras().get(RESPONSE_CODE));
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            // The purchase data and its signature are passed on as they came; only the JSON is
            // parsed.
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                Purchase purchase = new Purchase(purchaseData, signature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** Consumes an owned purchase by its token, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult result;
        try {
            // The purchase is consumed by its token alone; the sku only goes into the message.
            // Like the query, this call blocks the calling thread.
            int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            result = response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
        final IabResult finalResult = result;
        // The listener gets back the same purchase object, whatever the result.
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, finalResult);
            }
        });
    }

    /** The store answers the response code as an Integer (or, on some devices, a Long); none means OK. */
    private int getResponseCode(Object o) {
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any value that is not a Number makes the cast throw ClassCastException; for a Long,
        // intValue keeps only the low 32 bits.
        return ((Number) o).intValue();
    }

    /**
     * Logs under the tag IabHelper, and only after enableDebugLogging(true).
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
