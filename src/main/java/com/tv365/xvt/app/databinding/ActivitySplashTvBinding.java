/*
 * Binds the TV splash layout, whose sole required child is the logo image. bind looks it up once.
 * A null result is reported by resource name in the exception thrown. Otherwise the root is cast to
 * ConstraintLayout and stored together with the image.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tv365.xvt.app.R;

/**
 * Binding pour activity_splash_tv.xml
 */
public final class ActivitySplashTvBinding {
    private final ConstraintLayout rootView;

    public final ImageView imgSplashLogo;

    private ActivitySplashTvBinding(ConstraintLayout rootView, ImageView imgSplashLogo) {
        this.rootView = rootView;
        this.imgSplashLogo = imgSplashLogo;
    }

    /**
     * id is never reassigned because there is only one lookup, so a failure always names
     * R.id.imgSplashLogo.
     */
    public static ActivitySplashTvBinding bind(View rootView) {
        int id = R.id.imgSplashLogo;
        missingView: {
            ImageView imgSplashLogo = rootView.findViewById(id);
            if (imgSplashLogo == null) break missingView;
            return new ActivitySplashTvBinding((ConstraintLayout) rootView, imgSplashLogo);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Inflates detached so bind can cast the layout root; passing true for attachToParent with a
     * null parent fails in addView.
     */
    public static ActivitySplashTvBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_splash_tv, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySplashTvBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
