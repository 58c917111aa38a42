// Stand-in for the Facebook SDK: an app invite, to Facebook or to Messenger.
package com.facebook.share.model;

import android.os.Bundle;

public final class AppInviteContent extends ShareContent {
    AppInviteContent(Bundle params) {
        super(params);
    }

    public static class Builder {
        public enum Destination { FACEBOOK, MESSENGER }

        private final Bundle params = new Bundle();

        public Builder setApplinkUrl(String applinkUrl) {
            params.putString("app_link_url", applinkUrl);
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            params.putString("preview_image_url", previewImageUrl);
            return this;
        }

        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            // Any text is kept here, while the SDK rejects promotion text over 80 characters or a
            // code over 10.
            params.putString("promo_text", promotionText);
            params.putString("promo_code", promotionCode);
            return this;
        }

        public Builder setDestination(Destination destination) {
            params.putString("destination", destination.name());
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(params);
        }
    }
}
