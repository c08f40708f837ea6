/*
 * Shows a page's full-screen video above the activity's content root and records the view and its
 * callback on the activity. The activity's hide path can then remove the view and restore the
 * page. Only one such view is kept at a time.
 */
package com.tv365.xvt.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Full-screen video from the page: the custom view covers the content root while the WebView is
 * hidden; MainActivityTV.hideCustomView puts the WebView back.
 */
public final class WebChromeClientImpl extends WebChromeClient {
    public final MainActivityTV activity;

    public WebChromeClientImpl(MainActivityTV activity) {
        this.activity = activity;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is showing is refused at once by reporting it hidden to the
        // page.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        ViewGroup root = activity.getWindow().getDecorView().findViewById(Window.ID_ANDROID_CONTENT);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The WebView is hidden and the system bars removed while the video shows. All undoing is
        // left to MainActivityTV.hideCustomView.
        activity.webView.setVisibility(View.GONE);
        activity.hideSystemUi();
    }

    @Override
    public final void onHideCustomView() {
        MainActivityTV.hideCustomView(activity);
    }
}
