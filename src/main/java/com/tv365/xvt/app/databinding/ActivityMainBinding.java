/*
 * Ties the views of the main layout to typed final fields, so callers reach the player, the web
 * view, the channel buttons and the brightness and volume overlays without repeated lookups.
 * inflate builds the view tree and hands its root to bind. bind fetches fifteen children by id and
 * stops at the first one that is absent. It then either throws naming that id, or
 * passes every view to the private constructor. Because the constructor is private, bind is the
 * only way an instance is made, so every public field of a returned binding refers to a found
 * view.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.tv365.xvt.app.R;

/**
 * Binding pour activity_main.xml
 */
public final class ActivityMainBinding {
    /**
     * The inflated root itself, handed out only through getRoot. bind casts it to
     * FrameLayout after all lookups succeed, so a layout with another root type throws
     * ClassCastException at that point.
     */
    private final FrameLayout rootView;

    public final LinearLayout brightnessOverlay;

    public final Button btnAspectRatio;

    public final Button btnMedia3Quality;

    public final ImageButton btnMinimize;

    public final Button btnNextChannel;

    public final Button btnPrevChannel;

    public final FrameLayout media3Container;

    public final PlayerView playerView;

    public final ProgressBar progressBrightness;

    public final ProgressBar progressVolume;

    public final LinearLayout topPlayerControls;

    public final TextView valueBrightness;

    public final TextView valueVolume;

    public final LinearLayout volumeOverlay;

    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView, LinearLayout brightnessOverlay,
            Button btnAspectRatio, Button btnMedia3Quality, ImageButton btnMinimize,
            Button btnNextChannel, Button btnPrevChannel, FrameLayout media3Container,
            PlayerView playerView, ProgressBar progressBrightness, ProgressBar progressVolume,
            LinearLayout topPlayerControls, TextView valueBrightness, TextView valueVolume,
            LinearLayout volumeOverlay, WebView webView) {
        this.rootView = rootView;
        this.brightnessOverlay = brightnessOverlay;
        this.btnAspectRatio = btnAspectRatio;
        this.btnMedia3Quality = btnMedia3Quality;
        this.btnMinimize = btnMinimize;
        this.btnNextChannel = btnNextChannel;
        this.btnPrevChannel = btnPrevChannel;
        this.media3Container = media3Container;
        this.playerView = playerView;
        this.progressBrightness = progressBrightness;
        this.progressVolume = progressVolume;
        this.topPlayerControls = topPlayerControls;
        this.valueBrightness = valueBrightness;
        this.valueVolume = valueVolume;
        this.volumeOverlay = volumeOverlay;
        this.webView = webView;
    }

    /**
     * Throws rather than return a partial binding when any required child is absent. Each cast
     * assumes the found view has the declared class. A view with the right id but another class
     * throws ClassCastException instead of taking the absent-view path.
     */
    public static ActivityMainBinding bind(View rootView) {
        // id always holds the identifier of the lookup in progress, so a failure reports exactly
        // that view. For example, if btnMinimize is absent, id is R.id.btnMinimize when control
        // leaves the block.
        int id = R.id.brightnessOverlay;
        // Breaking out of this labeled block is the only way to reach the reporting code, because
        // the success path returns from inside it. As a result, only the first absent view in this
        // order is ever reported.
        missingView: {
            LinearLayout brightnessOverlay = rootView.findViewById(id);
            if (brightnessOverlay == null) break missingView;
            id = R.id.btnAspectRatio;
            Button btnAspectRatio = rootView.findViewById(id);
            if (btnAspectRatio == null) break missingView;
            id = R.id.btnMedia3Quality;
            Button btnMedia3Quality = rootView.findViewById(id);
            if (btnMedia3Quality == null) break missingView;
            id = R.id.btnMinimize;
            ImageButton btnMinimize = rootView.findViewById(id);
            if (btnMinimize == null) break missingView;
            id = R.id.btnNextChannel;
            Button btnNextChannel = rootView.findViewById(id);
            if (btnNextChannel == null) break missingView;
            id = R.id.btnPrevChannel;
            Button btnPrevChannel = rootView.findViewById(id);
            if (btnPrevChannel == null) break missingView;
            id = R.id.media3Container;
            FrameLayout media3Container = rootView.findViewById(id);
            if (media3Container == null) break missingView;
            id = R.id.playerView;
            PlayerView playerView = rootView.findViewById(id);
            if (playerView == null) break missingView;
            id = R.id.progressBrightness;
            ProgressBar progressBrightness = rootView.findViewById(id);
            if (progressBrightness == null) break missingView;
            id = R.id.progressVolume;
            ProgressBar progressVolume = rootView.findViewById(id);
            if (progressVolume == null) break missingView;
            id = R.id.topPlayerControls;
            LinearLayout topPlayerControls = rootView.findViewById(id);
            if (topPlayerControls == null) break missingView;
            id = R.id.valueBrightness;
            TextView valueBrightness = rootView.findViewById(id);
            if (valueBrightness == null) break missingView;
            id = R.id.valueVolume;
            TextView valueVolume = rootView.findViewById(id);
            if (valueVolume == null) break missingView;
            id = R.id.volumeOverlay;
            LinearLayout volumeOverlay = rootView.findViewById(id);
            if (volumeOverlay == null) break missingView;
            id = R.id.webView;
            WebView webView = rootView.findViewById(id);
            if (webView == null) break missingView;
            return new ActivityMainBinding((FrameLayout) rootView, brightnessOverlay, btnAspectRatio, btnMedia3Quality, btnMinimize, btnNextChannel, btnPrevChannel, media3Container, playerView, progressBrightness, progressVolume, topPlayerControls, valueBrightness, valueVolume, volumeOverlay, webView);
        }
        // Turns the numeric id into its resource name, so the message shows the layout identifier
        // rather than an integer.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
     * than the parent, which bind needs to cast and search. Attaching is done by hand afterwards.
     * With attachToParent true, parent must be non-null or addView throws a NullPointerException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // If bind throws, the view may already have been added to parent, leaving the caller
        // with an attached tree and no binding.
        return bind(rootView);
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes no parent, so the root's layout parameters are not resolved against a container and
     * the view stays detached until the caller adds it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
