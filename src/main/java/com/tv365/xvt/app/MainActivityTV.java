/*
 * Hosts a full-screen WebView that shows the TV page, but first hashes the APK's signing
 * certificates with SHA-256 and finishes the activity unless one matches a fixed fingerprint.
 * dispatchKeyEvent catches D-pad keys and forwards them to the page's window.TV365_DPAD_KEY
 * function; while dpadBridgeReady is false, it stores the key in pendingKeyCode and reruns
 * checkDpadBridge instead. A full-screen view held in customView is removed by hideCustomView,
 * which BackPressHandler tries before anything else. onCreate also registers downloadReceiver and
 * starts UpdateChecker on its own thread, and onDestroy unregisters the receiver and tears down
 * the WebView.
 */
package com.tv365.xvt.app;

import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import androidx.appcompat.app.AppCompatActivity;

public final class MainActivityTV extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;

    public WebView webView;

    /**
     * Non-null while a full-screen view is attached to the content root; hideCustomView,
     * BackPressHandler and onUserLeaveHint all test it.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Set in onCreate from the UI mode or the leanback feature, then forced true by any supported
     * key in dispatchKeyEvent; it chooses the focus reset in hideCustomView.
     */
    public boolean isTvDevice;

    /**
     * Minimum gap between two accepted presses of the same key: DPAD_DOWN accepted at 1000 ms and
     * again at 1040 ms gives 40 < 55, so the second is dropped, while one at 1060 ms passes.
     */
    public final long repeatIntervalMs = 55L;

    /**
     * dpadBridgeReady gates forwarding in dispatchKeyEvent; pendingKeyCode holds only the latest
     * key pressed while it was false.
     */
    public boolean dpadBridgeReady;
    public int pendingKeyCode;

    /**
     * Time and code of the last accepted key-down; a dropped repeat does not update them, so with
     * repeats every 50 ms the presses at 0 and 100 ms pass and the one at 50 ms is dropped.
     */
    public long lastKeyTime;
    public int lastKeyCode;

    public final String updateUrl = "https://updates.example/app/update.json";

    /**
     * -1 means no download is known; DownloadCompleteReceiver compares each broadcast id with this
     * value.
     */
    public long downloadId = -1L;
    public String apkFileName = "TV365-update.apk";

    /**
     * Built with the activity, so the instance registered in onCreate is the same one unregistered
     * in onDestroy.
     */
    public final DownloadCompleteReceiver downloadReceiver =
            new DownloadCompleteReceiver(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refuse to run unless the APK is signed with the expected certificate.
        try {
            PackageInfo info;

            // API 28 adds GET_SIGNING_CERTIFICATES and SigningInfo; older releases only fill the
            // signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                info = getPackageManager().getPackageInfo(
                        getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
            } else {
                info = getPackageManager().getPackageInfo(
                        getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
            }

            Signature[] signatures = null;

            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = info.signingInfo;

                if (signingInfo != null) {
                    // If signingInfo is null, signatures stays null and the check below fails.
                    signatures = signingInfo.getApkContentsSigners();
                }
            } else {
                signatures = info.signatures;
            }

            boolean valid = false;

            if (signatures != null) {
                for (Signature sig : signatures) {
                    // Each certificate's bytes are hashed and written as 32 upper-case hex pairs
                    // joined by colons; count puts a colon before every byte but the first, so
                    // bytes 0x0A and -1 give "0A:FF", since %02X prints a negative byte as its
                    // unsigned value.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] hash = md.digest(sig.toByteArray());

                    StringBuilder hex = new StringBuilder();

                    int count = 0;

                    for (byte b : hash) {
                        count++;

                        if (count > 1) {
                            hex.append(":");
                        }

                        hex.append(String.format("%02X", b));
                    }

                    String sha256 = hex.toString();

                    // One matching certificate is enough, and the loop stops at the first match.
                    if (sha256.equals("08:47:0E:2B:9A:9E:17:30:5A:9A:0A:89:60:5F:7E:5B:22:A0:F7:62:0F:DD:2D:D6:04:B6:5F:12:55:79:B5:8E")) {
                        valid = true;
                        break;
                    }
                }
            }

            // No match, or no signatures at all, ends the activity before any layout or WebView
            // exists, so webView stays null.
            if (!valid) {
                finish();
                return;
            }

        } catch (Exception e) {
            // Any failure in the package lookup or the hashing also ends the activity.
            finish();
            return;
        }

        setContentView(R.layout.activity_main_tv);

        UiModeManager uiModeManager =
                (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // Either the UI mode reports a television or the device declares leanback support.
        isTvDevice =
                uiModeManager.getCurrentModeType()
                        == Configuration.UI_MODE_TYPE_TELEVISION
                        ||
                        getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_LEANBACK
                        );

        webView = findViewById(R.id.webView);

        // Added before the first loadUrl so the interface is present as window.TV365App when the
        // page loads.
        webView.addJavascriptInterface(
                new JsBridge(this),
                "TV365App"
        );

        final View splashLayout =
                findViewById(R.id.splashLayout);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        hideSystemUi();

        webView.setBackgroundColor(
                Color.BLACK
        );

        if (isTvDevice) {
            String currentUa =
                    webView.getSettings().getUserAgentString();

            // The marker is appended only when missing, so the user agent never carries it twice.
            if (!currentUa.contains("TV365_ANDROID_TV")) {
                webView.getSettings().setUserAgentString(
                        webView.getSettings().getUserAgentString()
                                + " TV365_ANDROID_TV"
                );
            }
        }

        WebSettings settings =
                webView.getSettings();

        settings.setJavaScriptEnabled(
                true
        );

        settings.setDomStorageEnabled(
                true
        );

        settings.setDatabaseEnabled(
                true
        );

        settings.setAllowFileAccess(
                true
        );

        settings.setAllowContentAccess(
                true
        );

        // Media may start playing without a touch or click first.
        settings.setMediaPlaybackRequiresUserGesture(
                false
        );

        settings.setLoadsImagesAutomatically(
                true
        );

        settings.setUseWideViewPort(
                true
        );

        settings.setLoadWithOverviewMode(
                true
        );

        settings.setBuiltInZoomControls(
                false
        );

        settings.setDisplayZoomControls(
                false
        );

        settings.setSupportZoom(
                false
        );

        settings.setCacheMode(
                WebSettings.LOAD_DEFAULT
        );

        // Compatibility mode lets some insecure subresources load on a secure page.
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );

        webView.setWebChromeClient(
                new WebChromeClientImpl(this)
        );

        webView.setWebViewClient(
                new WebViewClientImpl(
                        splashLayout,
                        this
                )
        );

        // Starts hidden; hideCustomView is one place that makes it visible again.
        webView.setVisibility(
                View.INVISIBLE
        );

        webView.setFocusable(
                true
        );

        webView.setFocusableInTouchMode(
                true
        );

        webView.requestFocus();

        // The start address is stored Base64-encoded and decoded as UTF-8 just before loading.
        webView.loadUrl(
                new String(
                        Base64.decode(
                                "aHR0cHM6Ly90djM2NS12bi5naXRodWIuaW8vVFYzNjUv",
                                Base64.DEFAULT
                        ),
                        StandardCharsets.UTF_8
                )
        );

        // The question is sent at once, and its answer comes back asynchronously through
        // JsResultCallback, so keys pressed before then are held by dispatchKeyEvent.
        checkDpadBridge();

        IntentFilter downloadFilter =
                new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE
                );

        // The completion broadcast comes from the DownloadManager's process, so it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    downloadReceiver,
                    downloadFilter,
                    RECEIVER_EXPORTED
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 to 32 the two-argument form is used.
            registerReceiver(
                    downloadReceiver,
                    downloadFilter
            );
        } else {
            // Below API 26, null permission and scheduler mean no sender permission is required
            // and delivery happens on the main thread.
            registerReceiver(
                    downloadReceiver,
                    downloadFilter,
                    null,
                    null
            );
        }

        // UpdateChecker runs on a plain thread so its work stays off the main thread.
        new Thread(new UpdateChecker(this, 3)).start();

        // With this activity as owner, the callback follows the activity's lifecycle and is
        // removed when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this));
    }

    /**
     * Detaches the full-screen view from the content root, tells the chrome callback it is hidden,
     * shows the WebView and restores focus and immersive mode; does nothing when no view is shown.
     */
    public static void hideCustomView(MainActivityTV activity) {
        if (activity.customView == null) {
            return;
        }

        ViewGroup root =
                activity.getWindow()
                        .getDecorView()
                        .findViewById(
                                Window.ID_ANDROID_CONTENT
                        );

        root.removeView(
                activity.customView
        );

        // Cleared before the callback is notified, so any nested call finds null and returns at
        // once.
        activity.customView = null;

        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
        }

        activity.customViewCallback = null;

        activity.webView.setVisibility(
                View.VISIBLE
        );

        // On TV the page focus is reset through resetWebFocus; elsewhere the WebView just takes
        // focus.
        if (activity.isTvDevice) {
            activity.resetWebFocus();
        } else {
            activity.webView.requestFocus();
        }

        activity.hideSystemUi();
    }

    public static void styleButton(
            TextView button,
            boolean focused
    ) {
        // A new rounded background is built on every call: orange when focused, white otherwise,
        // with black text in both cases.
        GradientDrawable background =
                new GradientDrawable();

        background.setCornerRadius(
                18f
        );

        if (focused) {
            background.setColor(
                    Color.rgb(255, 152, 0)
            );
        } else {
            background.setColor(
                    Color.WHITE
            );
        }

        button.setBackground(
                background
        );

        button.setTextColor(
                Color.BLACK
        );
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the four arrows, center and Enter are handled here; Back and all other keys take
        // the normal path, so the OnBackPressedDispatcher still sees Back.
        boolean isSupportedKey =
                keyCode == KeyEvent.KEYCODE_DPAD_UP
                        ||
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        ||
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        ||
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        ||
                        keyCode == KeyEvent.KEYCODE_ENTER;

        if (
                webView == null
                        ||
                        !isSupportedKey
        ) {
            return super.dispatchKeyEvent(
                    event
            );
        }

        // Any handled key marks the device as TV, so later hideCustomView calls use the TV focus
        // reset even if onCreate decided otherwise.
        isTvDevice = true;

        // Key-up and any other non-down action are consumed too, so the WebView never moves focus
        // on these keys by itself.
        if (
                event.getAction()
                        == KeyEvent.ACTION_UP
        ) {
            return true;
        }

        if (
                event.getAction()
                        != KeyEvent.ACTION_DOWN
        ) {
            return true;
        }

        long now =
                SystemClock.uptimeMillis();

        // Drop repeats of the same key that arrive too quickly.
        boolean repeated =
                keyCode == lastKeyCode
                        &&
                        now - lastKeyTime
                                < repeatIntervalMs;

        if (repeated) {
            return true;
        }

        lastKeyCode = keyCode;
        lastKeyTime = now;

        // Only the latest key is kept while the function is not confirmed; an earlier pending key
        // is overwritten, and the check runs again.
        if (!dpadBridgeReady) {
            pendingKeyCode = keyCode;

            checkDpadBridge();

            return true;
        }

        // The key goes as its numeric code, for example DPAD_UP gives "window.TV365_DPAD_KEY(19)",
        // with no callback, so whether the page used it is not known.
        webView.evaluateJavascript(
                "window.TV365_DPAD_KEY(" + keyCode + ")",
                null
        );

        return true;
    }

    /**
     * Builds a button for D-pad use: focusable but not in touch mode, drawn in the unfocused style
     * at first and restyled by FocusChangeListener.
     */
    public final TextView createFocusableText(
            String text
    ) {
        TextView button =
                new TextView(this);

        button.setText(
                text
        );

        button.setTextSize(
                18f
        );

        button.setGravity(
                Gravity.CENTER
        );

        button.setFocusable(
                true
        );

        button.setFocusableInTouchMode(
                false
        );

        button.setClickable(
                true
        );

        button.setOnFocusChangeListener(
                new FocusChangeListener()
        );

        styleButton(
                button,
                false
        );

        return button;
    }

    public final void checkDpadBridge() {
        // Returns early while webView is unset, such as after onCreate finished at the signature
        // check.
        if (webView == null) {
            return;
        }

        // The answer arrives as the JSON text true or false and goes to JsResultCallback with mode
        // 0.
        webView.evaluateJavascript(
                "typeof window.TV365_DPAD_KEY==='function'",
                new JsResultCallback(this, 0)
        );
    }

    /**
     * Takes focus and the soft keyboard away from page text fields and hands D-pad focus back to
     * the page's own navigation.
     */
    public final void resetWebFocus() {
        if (webView == null) {
            return;
        }

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE
                );

        inputMethodManager.hideSoftInputFromWindow(
                webView.getWindowToken(),
                0
        );

        // The script blurs any focused INPUT or TEXTAREA and the element with id search-input,
        // then calls TV365_RESET_TV_FOCUS if the page defines it; errors are caught inside the
        // page.
        webView.evaluateJavascript(
                "(function() {\n" +
                        "    try {\n" +
                        "        var active =\n" +
                        "            document.activeElement;\n" +
                        "\n" +
                        "        if (\n" +
                        "            active &&\n" +
                        "            (\n" +
                        "                active.tagName === 'INPUT' ||\n" +
                        "                active.tagName === 'TEXTAREA'\n" +
                        "            )\n" +
                        "        ) {\n" +
                        "            active.blur();\n" +
                        "        }\n" +
                        "\n" +
                        "        var search =\n" +
                        "            document.getElementById(\n" +
                        "                'search-input'\n" +
                        "            );\n" +
                        "\n" +
                        "        if (search) {\n" +
                        "            search.blur();\n" +
                        "        }\n" +
                        "\n" +
                        "        if (\n" +
                        "            typeof window.TV365_RESET_TV_FOCUS ===\n" +
                        "            'function'\n" +
                        "        ) {\n" +
                        "            window.TV365_RESET_TV_FOCUS();\n" +
                        "        }\n" +
                        "\n" +
                        "    } catch (e) {\n" +
                        "    }\n" +
                        "})();",
                null
        );

        // Focus is cleared and asked for again with touch-mode focus turned off, so the WebView
        // takes focus as a D-pad target.
        webView.clearFocus();

        webView.setFocusable(
                true
        );

        webView.setFocusableInTouchMode(
                false
        );

        webView.requestFocus(
                View.FOCUS_DOWN
        );

        // The keyboard is hidden once more after the focus change, not only before it.
        inputMethodManager.hideSoftInputFromWindow(
                webView.getWindowToken(),
                0
        );

        hideSystemUi();
    }

    @Override
    public final void onWindowFocusChanged(
            boolean hasFocus
    ) {
        super.onWindowFocusChanged(
                hasFocus
        );

        // Regaining window focus, for example after the exit dialog closes, reapplies the
        // immersive flags.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    public final void hideSystemUi() {
        Window window =
                getWindow();

        View decorView =
                window.getDecorView();

        // Six flags are combined: sticky immersive mode hides the status and navigation bars, and
        // the LAYOUT flags keep content laid out as if the bars were absent, so the page does not
        // resize when they appear.
        int uiOptions = 0;

        uiOptions |=
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        uiOptions |=
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        uiOptions |=
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        uiOptions |=
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        uiOptions |=
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        uiOptions |=
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(
                uiOptions
        );
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();

        // On API 26 and up, leaving the app tries picture-in-picture at 16:9 unless a full-screen
        // view is up; any exception, such as when the device lacks support, is ignored.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        &&
                        customView == null
        ) {
            try {
                PictureInPictureParams params =
                        new PictureInPictureParams.Builder()
                                .setAspectRatio(
                                        new Rational(16, 9)
                                )
                                .build();

                enterPictureInPictureMode(params);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode,
            Configuration newConfig
    ) {
        super.onPictureInPictureModeChanged(
                isInPictureInPictureMode,
                newConfig
        );
    }

    @Override
    public final void onDestroy() {
        try {
            // Wrapped because unregistering throws if the receiver was never registered, which
            // happens when onCreate finished at the signature check.
            unregisterReceiver(
                    downloadReceiver
            );
        } catch (Exception ignored) {
        }

        // webView is null when onCreate returned early; otherwise loading stops and a blank page
        // is loaded before the WebView is destroyed.
        if (webView != null) {
            webView.stopLoading();

            webView.loadUrl(
                    "about:blank"
            );

            webView.destroy();
        }

        super.onDestroy();
    }
}
