/*
 * Static bridge that Unity calls to start Facebook invite and share flows and to receive their
 * results. AppInvite, SharePhoto and MessengerShareLink pack their arguments into a
 * "dialog_params" Bundle and launch an activity that reads them. MessengerShareImage instead calls
 * Messenger directly with a fixed request code and keeps its callback id until OnActivityResult
 * sees that code and replies. Init must run first, because results are sent to the GameObject it
 * names.
 */
package com.miderio.fishingonline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;
import com.facebook.unity.UnityReflection;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class FacebookSdkExt {

    /**
     * Request code passed to shareToMessenger and matched in OnActivityResult.
     */
    public static final int kFacebookResultCode = 262990592;
    public static String sGameObject;

    /**
     * Holds the id of the latest MessengerShareImage call. A later call replaces it before an
     * earlier result arrives.
     */
    static int sMessengerShareImageCallbackId = 0;

    // -------------
    // To Unity
    // -------------

    // send to Unity object of the initialized GO
    static void SendMessage(String funcName, String msg) {
        // Targets sGameObject, which stays null until Init runs.
        UnityPlayer.UnitySendMessage(sGameObject, funcName, msg);
    }

    public static void Init(String GameObjectName) {
        sGameObject = GameObjectName;
    }

    /**
     * A null link or preview URL is left out of the Bundle. The promotion text and code are added
     * only together, so if either is null, neither is sent.
     */
    public static void AppInvite(String appLinkUrl, String previewImageUrl, String promotionText,
            String promotionCode, int destination, int callbackId) {
        Intent intent = new Intent(getUnityActivity(), FacebookSdkExtAppInvite.class);
        Bundle dialogParams = new Bundle();

        dialogParams.putInt("callbackId", callbackId);
        dialogParams.putInt("destination", destination);

        if (appLinkUrl != null) {
            dialogParams.putString("appLinkUrl", appLinkUrl);
        }

        if (previewImageUrl != null) {
            dialogParams.putString("previewImageUrl", previewImageUrl);
        }

        if (promotionText != null && promotionCode != null) {
            dialogParams.putString("promotionText", promotionText);
            dialogParams.putString("promotionCode", promotionCode);
        }

        intent.putExtra("dialog_params", dialogParams);
        getUnityActivity().startActivity(intent);
    }

    public static void SharePhoto(String picUrl, int callbackId) {
        Intent intent = new Intent(getUnityActivity(), FacebookSdkExtSharePhoto.class);
        Bundle dialogParams = new Bundle();

        dialogParams.putInt("callbackId", callbackId);
        dialogParams.putString("picUrl", picUrl);

        intent.putExtra("dialog_params", dialogParams);
        getUnityActivity().startActivity(intent);
    }

    public static void MessengerShareImage(String picUrl, String metadata_, String shareToId, int callbackId) {
        ShareToMessengerParamsBuilder bd = ShareToMessengerParams.newBuilder(Uri.fromFile(new File(picUrl)), "image/*");
        if (metadata_ != null && !metadata_.isEmpty())
            bd.setMetaData(metadata_);
        if (shareToId != null && !shareToId.isEmpty())
            bd.setExternalUri(Uri.parse(shareToId));

        // call back when completed
        sMessengerShareImageCallbackId = callbackId;
        MessengerUtils.shareToMessenger(getUnityActivity(), kFacebookResultCode, bd.build());
    }

    public static void MessengerShareLink(String title, String url, String desc, String imgUrl, int callbackId) {
        Intent intent = new Intent(getUnityActivity(), FacebookSdkExtMessengerShareLink.class);
        Bundle dialogParams = new Bundle();

        dialogParams.putInt("callbackId", callbackId);
        dialogParams.putString("title", title);
        dialogParams.putString("url", url);
        dialogParams.putString("desc", desc);
        dialogParams.putString("imgUrl", imgUrl);

        intent.putExtra("dialog_params", dialogParams);
        getUnityActivity().startActivity(intent);
    }

    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Replies to any result with this request code, whatever resultCode or data hold. The
        // reply carries only the stored callback id.
        if (requestCode == kFacebookResultCode) {
            FacebookSdkExtUnityMessage response = new FacebookSdkExtUnityMessage(sGameObject,
                    "OnMessengerShareImage");
            response.putCallbackId(sMessengerShareImageCallbackId);
            response.send();
        }
        
    }

    // get Unity activity
    public static Activity getUnityActivity() {
        return UnityReflection.GetUnityActivity();
    }
}
