/*
 * Acts on the string result of a JavaScript evaluation in the activity's WebView, based on mode.
 * Mode 0 records whether the page answered "true" and forwards a queued key code. Any other mode
 * falls back to an activity task when the answer is not "true".
 */
package com.tv365.xvt.app;

import android.webkit.ValueCallback;

public final class JsResultCallback implements ValueCallback<String> {
    public final int mode;
    public final MainActivityTV activity;

    public JsResultCallback(MainActivityTV activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        switch (mode) {
            case 0:
                // evaluateJavascript returns the value JSON-encoded, so only the exact text "true"
                // counts; null, "false" or anything else leaves the flag false.
                activity.dpadBridgeReady = "true".equals(result);
                if (activity.dpadBridgeReady) {
                    int keyCode = activity.pendingKeyCode;
                    if (keyCode != 0) {
                        // The pending key is cleared before it is dispatched so that it is sent
                        // only once.
                        activity.pendingKeyCode = 0;
                        activity.webView.evaluateJavascript("window.TV365_DPAD_KEY(" + keyCode + ")", null);
                        return;
                    }
                }
                if (!activity.dpadBridgeReady) {
                    // If the bridge is not ready, ActivityRunnable mode 4 is posted to run again
                    // after 150 ms.
                    activity.webView.postDelayed(new ActivityRunnable(activity, 4), 150L);
                    return;
                }
                return;
            default:
                if ("true".equals(result)) {
                    return;
                }
                activity.runOnUiThread(new ActivityRunnable(activity, 7));
                return;
        }
    }
}
