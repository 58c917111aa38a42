// Stand-in for the Facebook SDK: the dialog that shares an app invite.
package com.facebook.share.widget;

import android.app.Activity;

public class AppInviteDialog extends ShareDialogBase {
    public AppInviteDialog(Activity activity) {
        super(activity, "com.facebook.katana", 0xface+4);
    }
}
