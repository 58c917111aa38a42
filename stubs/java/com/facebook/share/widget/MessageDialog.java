// Stand-in for the Facebook SDK: the dialog that shares a link to Messenger.
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialogBase {
    public MessageDialog(Activity activity) {
        super(activity, "com.facebook.orca", 0xface+3);
    }
}
