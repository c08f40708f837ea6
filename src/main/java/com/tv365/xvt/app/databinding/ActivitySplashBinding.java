/*
 * Binds the splash layout, whose only named view is its root; bind reuses that root as the main
 * field instead of searching for a child.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tv365.xvt.app.R;

/**
 * Binding pour activity_splash.xml
 */
public final class ActivitySplashBinding {
    private final ConstraintLayout rootView;

    public final ConstraintLayout main;

    private ActivitySplashBinding(ConstraintLayout rootView, ConstraintLayout main) {
        this.rootView = rootView;
        this.main = main;
    }

    /**
     * Unlike the other bindings, this one performs no id lookups, so the only failure it handles
     * is a null root, reported under the text rootView. A non-null root that is not a
     * ConstraintLayout throws ClassCastException at the cast.
     */
    public static ActivitySplashBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // main and rootView end up as the same object.
        ConstraintLayout main = (ConstraintLayout) rootView;
        return new ActivitySplashBinding((ConstraintLayout) rootView, main);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
