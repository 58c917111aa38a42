// Stand-in for the Unity web-view plug-in: the game makes one and opens a page in a WebView over
// the activity; the back key goes back in the page's history, or closes the view.
package com.kogarasi.unity.webview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin {
    private static WebViewPlugin instance;
    private WebView webView;

    public WebViewPlugin() {
        instance = this;
    }

    public static WebViewPlugin getInstance() {
        return instance;
    }

    public void LoadURL(final String url) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView == null) {
                    webView = new WebView(activity);
                    activity.addContentView(webView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                webView.loadUrl(url);
            }
        });
    }

    public boolean CallEsc() {
        if (webView == null) {
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        return true;
    }
}
