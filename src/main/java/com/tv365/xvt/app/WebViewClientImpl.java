package com.tv365.xvt.app;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Once the page has loaded, the splash is hidden, the WebView (invisible until then) is shown and
 * the page is asked whether its D-pad handler is ready.
 */
public final class WebViewClientImpl extends WebViewClient {
    public final View splashLayout;
    public final MainActivityTV activity;

    public WebViewClientImpl(View splashLayout, MainActivityTV activity) {
        this.splashLayout = splashLayout;
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (splashLayout != null) {
            splashLayout.setVisibility(View.GONE);
        }
        activity.webView.setVisibility(View.VISIBLE);
        activity.checkDpadBridge();
    }
}
