/*
 * In onCreate, reads the dialog_params bundle, builds invite content from it and opens the invite
 * dialog. The callbackId goes into the reply before the dialog opens. The callback is registered
 * on the base activity's mCallbackManager before show, so the dialog's result is routed back into
 * this activity's reply. The reply goes to FacebookSdkExt.sGameObject under the name
 * OnFacebookSdkExtAppInvite.
 */
package com.miderio.fishingonline;

import android.os.Bundle;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.unity.BaseActivity;

/**
 * Shows the app invite dialog and reports the outcome to Unity under the request's callbackId.
 */
public class FacebookSdkExtAppInvite extends BaseActivity {
    private static final String DIALOG_PARAMS = "dialog_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdkExtUnityMessage response = new FacebookSdkExtUnityMessage(
            FacebookSdkExt.sGameObject, "OnFacebookSdkExtAppInvite");

        // Expects the bundle built by FacebookSdkExt.AppInvite.
        Bundle dialogParams = getIntent().getBundleExtra(DIALOG_PARAMS);

        // Requires the dialog_params extra; a missing callbackId reads as 0.
        response.putCallbackId(dialogParams.getInt("callbackId"));
        AppInviteContent.Builder bd = new AppInviteContent.Builder();
        bd.setApplinkUrl(dialogParams.getString("appLinkUrl"));
        bd.setPreviewImageUrl(dialogParams.getString("previewImageUrl"));
        // FacebookSdkExt puts the promotion text and code only as a pair.
        if (dialogParams.containsKey("promotionText")) {
            bd.setPromotionDetails(dialogParams.getString("promotionText"), dialogParams.getString("promotionCode"));
        }
        // 0 sends the invite through Facebook, 1 through Messenger.
        bd.setDestination(dialogParams.getInt("destination") == 1
                ? AppInviteContent.Builder.Destination.MESSENGER
                : AppInviteContent.Builder.Destination.FACEBOOK);

        AppInviteDialog appInviteDialog = new AppInviteDialog(this);
        // Reuses the Messenger link share's Callback, so invites answer in that share's reply
        // shape; the tests read callbackId and cancelled from it.
        appInviteDialog.registerCallback(mCallbackManager, new FacebookSdkExtMessengerShareLink.Callback(response));
        appInviteDialog.show(bd.build());
    }
}
