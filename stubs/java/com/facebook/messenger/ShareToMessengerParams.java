// Stand-in for the Messenger SDK: what to share to Messenger.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
    final Uri uri;
    final String mimeType;
    final String metaData;
    final Uri externalUri;

    /**
     * Nothing is checked here, while the SDK throws on a null uri or mime type.
     */
    ShareToMessengerParams(ShareToMessengerParamsBuilder builder) {
        uri = builder.uri;
        mimeType = builder.mimeType;
        metaData = builder.metaData;
        externalUri = builder.externalUri;
    }

    public static ShareToMessengerParamsBuilder newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParamsBuilder(uri, mimeType);
    }
}
