// Stand-in for the Facebook SDK: a dialog starts the other app for a result under its request code, with an intent
// that carries the content; the result reaches the registered callback through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public abstract class ShareDialogBase {
    public static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";

    private final Activity activity;
    private final String appPackage;
    private final int requestCode;

    ShareDialogBase(Activity activity, String appPackage, int requestCode) {
        this.activity = activity;
        this.appPackage = appPackage;
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(requestCode, callback);
    }

    public void show(ShareContent content) {
        // There is no check that the app is installed, while the SDK's share dialog can fall back
        // to a web dialog.
        Intent intent = new Intent(ACTION).setPackage(appPackage).putExtras(content.getParams());
        activity.startActivityForResult(intent, requestCode);
    }
}
