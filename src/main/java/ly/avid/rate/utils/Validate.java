/*
 * Static checks that log under RateSDK.TAG and return false instead of throwing, so callers can
 * stop on a boolean.
 */
package ly.avid.rate.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import ly.avid.rate.RateSDK;

/**
 * Checks that RateSDK makes before it uses an object, the app's package info or an intent.
 */
public final class Validate {

    /** False, with an error log naming the object, when it is null. */
    public static boolean not_null(Object object, String name) {
        if (object == null) {
            Log.e(RateSDK.TAG, name + " is null");
            return false;
        }
        return true;
    }

    /** True when the app's own package info can be read. */
    public static boolean has_packageinfo(Context context) {
        try {
            // Flags 0 asks for the plain package info; only a missing package is caught, and any
            // other exception goes up to the caller.
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(RateSDK.TAG, "package info not found");
            return false;
        }
    }

    /** True when some activity on the device resolves the intent. */
    public static boolean has_intent_response(Context context, Intent intent) {
        // An empty list means startActivity with this intent would throw
        // ActivityNotFoundException. Unlike the other checks, this one logs nothing.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
