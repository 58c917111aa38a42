// Stand-in for the Facebook SDK: the content of a share, kept as the extras that the dialog hands to the other app.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    final Bundle params;

    ShareContent(Bundle params) {
        this.params = params;
    }

    public Bundle getParams() {
        return params;
    }
}
