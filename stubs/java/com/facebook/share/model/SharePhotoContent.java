// Stand-in for the Facebook SDK: a photo to share, given by its URL.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class SharePhotoContent extends ShareContent {
    SharePhotoContent(Bundle params) {
        super(params);
    }

    public static class Builder {
        private final Bundle params = new Bundle();

        /**
         * The SDK's builder takes SharePhoto objects through addPhoto instead.
         */
        public Builder setImageUrl(Uri imageUrl) {
            params.putString("photo", imageUrl.toString());
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(params);
        }
    }
}
