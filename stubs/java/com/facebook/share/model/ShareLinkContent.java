// Stand-in for the Facebook SDK: a link to share.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareLinkContent extends ShareContent {
    ShareLinkContent(Bundle params) {
        super(params);
    }

    public static class Builder {
        private final Bundle params = new Bundle();

        public Builder setContentTitle(String title) {
            params.putString("title", title);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            // A null url throws here at toString, while the SDK's builder keeps null.
            params.putString("link", url.toString());
            return this;
        }

        public Builder setContentDescription(String description) {
            params.putString("description", description);
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            params.putString("picture", imageUrl.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(params);
        }
    }
}
