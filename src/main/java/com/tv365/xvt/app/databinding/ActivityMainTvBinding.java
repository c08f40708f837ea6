/*
 * Binds the TV variant of the main layout, which holds only the media container, the player view
 * and the web view. bind checks those three ids in that order and throws naming the first one it
 * cannot find. inflate always inflates without attaching, so bind receives the layout
 * root.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.tv365.xvt.app.R;

/**
 * Binding pour activity_main_tv.xml
 */
public final class ActivityMainTvBinding {
    private final FrameLayout rootView;

    public final FrameLayout media3Container;

    public final PlayerView playerView;

    public final WebView webView;

    private ActivityMainTvBinding(FrameLayout rootView, FrameLayout media3Container,
            PlayerView playerView, WebView webView) {
        this.rootView = rootView;
        this.media3Container = media3Container;
        this.playerView = playerView;
        this.webView = webView;
    }

    /**
     * If the media3Container lookup returns null, the search ends at once. playerView and webView
     * are then never looked up, and the report names media3Container.
     */
    public static ActivityMainTvBinding bind(View rootView) {
        int id = R.id.media3Container;
        missingView: {
            FrameLayout media3Container = rootView.findViewById(id);
            if (media3Container == null) break missingView;
            id = R.id.playerView;
            PlayerView playerView = rootView.findViewById(id);
            if (playerView == null) break missingView;
            id = R.id.webView;
            WebView webView = rootView.findViewById(id);
            if (webView == null) break missingView;
            return new ActivityMainTvBinding((FrameLayout) rootView, media3Container, playerView, webView);
        }
        // Reached only through break missingView; id then names the view whose lookup failed.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static ActivityMainTvBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_main_tv, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Leaves the new view detached; the caller must add getRoot to a container itself.
     */
    public static ActivityMainTvBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
