/*
 * Activity started by FacebookSdkExt.MessengerShareLink. It reads the title, URL, description and
 * image URL from the dialog_params Bundle, builds link content and shows the Messenger message
 * dialog. Callback sends one Unity message to method "OnFacebookSdkExtMessengerShareImage" on
 * FacebookSdkExt.sGameObject, holding the callback id and the outcome.
 */
package com.miderio.fishingonline;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.unity.BaseActivity;

public class FacebookSdkExtMessengerShareLink extends BaseActivity {
    private static final String DIALOG_PARAMS = "dialog_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdkExtUnityMessage response = new FacebookSdkExtUnityMessage(
            FacebookSdkExt.sGameObject, "OnFacebookSdkExtMessengerShareImage");

        Bundle dialogParams = getIntent().getBundleExtra(DIALOG_PARAMS);

        // The id is stored before the dialog opens, so each outcome reply carries it.
        response.putCallbackId(dialogParams.getInt("callbackId"));
        String title = dialogParams.getString("title");
        String url   = dialogParams.getString("url");
        String desc  = dialogParams.getString("desc");
        String imgUrl= dialogParams.getString("imgUrl");

        MessageDialog messageDialog = new MessageDialog(this);
        ShareLinkContent.Builder bd = new ShareLinkContent.Builder();
        bd.setContentTitle(title);
        bd.setContentUrl(Uri.parse(url));
        bd.setContentDescription(desc);
        bd.setImageUrl(Uri.parse(imgUrl));
        ShareLinkContent shareLinkContent = bd.build();

        // Registered with the base activity's mCallbackManager before show, so the dialog's result
        // reaches Callback.
        messageDialog.registerCallback(mCallbackManager, new FacebookSdkExtMessengerShareLink.Callback(response));
        messageDialog.show(shareLinkContent);

    }

    static class Callback implements FacebookCallback<Sharer.Result> {
        FacebookSdkExtUnityMessage response;

        public Callback(FacebookSdkExtUnityMessage response) {
            this.response = response;
        }

        /**
         * Success adds didComplete=true, cancel adds cancelled=true, and an error adds the
         * exception message under "error". Each then sends one message.
         */
        public void onSuccess(Sharer.Result result) {
            response.put("didComplete", true);
            response.send();
        }

        public void onCancel() {
            response.putCancelled();
            response.send();
        }

        public void onError(FacebookException e) {
            response.sendError(e.getMessage());
        }
    }

}
