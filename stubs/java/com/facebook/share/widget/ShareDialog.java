// Stand-in for the Facebook SDK: the dialog that shares a photo to Facebook.
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog extends ShareDialogBase {
    public ShareDialog(Activity activity) {
        super(activity, "com.facebook.katana", 0xface+1);
    }
}
