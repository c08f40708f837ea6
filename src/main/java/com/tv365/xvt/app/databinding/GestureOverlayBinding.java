/*
 * Binds the gesture overlay layout: a LinearLayout root holding an icon text view, a volume
 * progress bar and its value label. bind looks those three up in order. It either builds the
 * binding or throws naming the first absent id. inflate feeds the inflated root into
 * bind. The icon is typed as TextView, so a layout that uses another view class under that id
 * throws at the cast.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tv365.xvt.app.R;

/**
 * Binding pour gesture_overlay.xml
 */
public final class GestureOverlayBinding {
    private final LinearLayout rootView;

    public final TextView icon;

    public final ProgressBar progressVolume;

    public final TextView valueVolume;

    private GestureOverlayBinding(LinearLayout rootView, TextView icon, ProgressBar progressVolume,
            TextView valueVolume) {
        this.rootView = rootView;
        this.icon = icon;
        this.progressVolume = progressVolume;
        this.valueVolume = valueVolume;
    }

    /**
     * On success the root is cast to LinearLayout, and the returned binding guarantees that icon,
     * progressVolume and valueVolume are non-null.
     */
    public static GestureOverlayBinding bind(View rootView) {
        int id = R.id.icon;
        missingView: {
            TextView icon = rootView.findViewById(id);
            if (icon == null) break missingView;
            id = R.id.progressVolume;
            ProgressBar progressVolume = rootView.findViewById(id);
            if (progressVolume == null) break missingView;
            id = R.id.valueVolume;
            TextView valueVolume = rootView.findViewById(id);
            if (valueVolume == null) break missingView;
            return new GestureOverlayBinding((LinearLayout) rootView, icon, progressVolume, valueVolume);
        }
        // id holds whichever of the three lookups failed, because each assignment comes before its
        // lookup.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static GestureOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.gesture_overlay, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static GestureOverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
