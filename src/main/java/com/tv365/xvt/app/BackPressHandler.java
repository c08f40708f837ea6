package com.tv365.xvt.app;

import android.view.KeyEvent;

import androidx.activity.OnBackPressedCallback;

/**
 * Back on the TV screen: a full-screen video is closed first. Otherwise the press goes to the
 * page's D-pad handler, and when the page does not answer true (it did not use the key) the exit
 * question is shown (JsResultCallback's other mode).
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public final MainActivityTV activity;

    public BackPressHandler(MainActivityTV activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (activity.customView != null) {
            MainActivityTV.hideCustomView(activity);
            return;
        }
        activity.webView.evaluateJavascript(
                "typeof window.TV365_DPAD_KEY==='function'&&window.TV365_DPAD_KEY("
                        + KeyEvent.KEYCODE_BACK + ")===true",
                new JsResultCallback(activity, 7));
    }
}
