package unnamed;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tv365.xvt.app.MainActivityTV;

import kotlin.jvm.internal.Intrinsics;

public final class JsResultCallback implements ValueCallback {
    public final int mode;
    public final MainActivityTV activity;

    public JsResultCallback(MainActivityTV mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The mode decides how the string from evaluateJavascript is read; a JavaScript true
        // arrives as the text "true".
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                int initialState = MainActivityTV.INITIAL_STATE;
                MainActivityTV mainActivity = this.activity;
                mainActivity.dpadBridgeReady = Intrinsics.areEqual(str, "true");
                if (mainActivity.dpadBridgeReady) {
                    // A key pressed before the bridge was ready waits here; it is cleared before
                    // sending so it is delivered only once.
                    int keyCode = mainActivity.pendingKeyCode;
                    if (keyCode != 0) {
                        mainActivity.pendingKeyCode = 0;
                        WebView webView = mainActivity.webView;
                        if (webView != null) {
                            webView.evaluateJavascript("window.TV365_DPAD_KEY(" + keyCode + ")", null);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    }
                }
                // Not ready yet: check again after 150 ms.
                if (!mainActivity.dpadBridgeReady) {
                    View view = mainActivity.webView;
                    if (view != null) {
                        view.postDelayed(new ActivityRunnable(mainActivity, 4), 150L);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                return;
            default:
                String str2 = (String) obj;
                // Any other mode acts only when the script did not return true.
                if (Intrinsics.areEqual(str2, "true")) {
                    return;
                }
                this.activity.runOnUiThread(new ActivityRunnable(this.activity, 7));
                return;
        }
    }
}
