/*
 * Binds the player overlay layout. Its root FrameLayout also serves as the playerOverlay field,
 * alongside a top bar and two text views for the channel name and quality. bind casts the root
 * before searching, then looks up the three children in order and throws naming the first absent
 * id. In any returned binding, rootView and playerOverlay therefore refer to the same
 * view.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tv365.xvt.app.R;

/**
 * Binding pour player_overlay.xml
 */
public final class PlayerOverlayBinding {
    private final FrameLayout rootView;

    public final FrameLayout playerOverlay;

    public final LinearLayout topBar;

    public final TextView txtChannelName;

    public final TextView txtQuality;

    private PlayerOverlayBinding(FrameLayout rootView, FrameLayout playerOverlay,
            LinearLayout topBar, TextView txtChannelName, TextView txtQuality) {
        this.rootView = rootView;
        this.playerOverlay = playerOverlay;
        this.topBar = topBar;
        this.txtChannelName = txtChannelName;
        this.txtQuality = txtQuality;
    }

    public static PlayerOverlayBinding bind(View rootView) {
        // This cast runs before any lookup, so a root that is not a FrameLayout throws
        // ClassCastException even when every child is present.
        FrameLayout playerOverlay = (FrameLayout) rootView;
        int id = R.id.topBar;
        missingView: {
            LinearLayout topBar = rootView.findViewById(id);
            if (topBar == null) break missingView;
            id = R.id.txtChannelName;
            TextView txtChannelName = rootView.findViewById(id);
            if (txtChannelName == null) break missingView;
            id = R.id.txtQuality;
            TextView txtQuality = rootView.findViewById(id);
            if (txtQuality == null) break missingView;
            // playerOverlay is passed twice, filling both the private root and the public
            // playerOverlay field.
            return new PlayerOverlayBinding(playerOverlay, playerOverlay, topBar, txtChannelName, txtQuality);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static PlayerOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false keeps the return value as the overlay root, which bind casts;
        // attachment follows only when requested.
        View rootView = inflater.inflate(R.layout.player_overlay, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static PlayerOverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
