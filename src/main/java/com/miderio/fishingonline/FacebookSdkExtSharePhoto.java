/*
 * Builds a one-photo share from the picUrl extra and opens the share dialog. Its callback is
 * registered on the base activity's mCallbackManager before show, so the result flows back into a
 * reply sent to FacebookSdkExt.sGameObject as OnFacebookSdkExtSharePhoto.
 */
package com.miderio.fishingonline;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.facebook.unity.BaseActivity;

/**
 * Shows the photo share dialog and reports the outcome to Unity under the request's callbackId.
 */
public class FacebookSdkExtSharePhoto extends BaseActivity {
    private static final String DIALOG_PARAMS = "dialog_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdkExtUnityMessage response = new FacebookSdkExtUnityMessage(
            FacebookSdkExt.sGameObject, "OnFacebookSdkExtSharePhoto");

        // Expects the bundle built by FacebookSdkExt.SharePhoto.
        Bundle dialogParams = getIntent().getBundleExtra(DIALOG_PARAMS);

        // Requires the dialog_params extra; a missing callbackId reads as 0.
        response.putCallbackId(dialogParams.getInt("callbackId"));
        SharePhotoContent.Builder bd = new SharePhotoContent.Builder();
        // The photo is given by URL only, never as a bitmap.
        bd.setImageUrl(Uri.parse(dialogParams.getString("picUrl")));

        ShareDialog shareDialog = new ShareDialog(this);
        // The Messenger link share's Callback gives the photo share the same reply fields:
        // callbackId, then didComplete, cancelled or error.
        shareDialog.registerCallback(mCallbackManager, new FacebookSdkExtMessengerShareLink.Callback(response));
        shareDialog.show(bd.build());
    }
}
