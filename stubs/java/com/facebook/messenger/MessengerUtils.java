// Stand-in for the Messenger SDK: starts Messenger's share for a result under the caller's
// request code.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        // There is no install check here, while the SDK opens Messenger's store page when
        // Messenger is missing.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_NAME)
                .setType(params.mimeType).putExtra(Intent.EXTRA_STREAM, params.uri)
                .putExtra("com.facebook.orca.extra.METADATA", params.metaData);
        if (params.externalUri != null) {
            intent.putExtra("com.facebook.orca.extra.EXTERNAL_URI", params.externalUri);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
