/*
 * Gathers the ten views of the premium screen: the activation and exit buttons, the button row,
 * the QR card and image, the logo and four text fields. bind looks them up in a fixed order from
 * btnActivated to txtTitle. The first absent id stops the sequence and is reported by resource
 * name in the exception thrown. The root must be a ConstraintLayout, since both bind and the
 * private constructor treat it as one. inflate and its one-argument overload both end in bind.
 */
package com.tv365.xvt.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tv365.xvt.app.R;

/**
 * Binding pour activity_premium.xml
 */
public final class ActivityPremiumBinding {
    /**
     * The same view that was passed to bind, not a looked-up child; exposed only through getRoot.
     */
    private final ConstraintLayout rootView;

    public final AppCompatButton btnActivated;

    public final AppCompatButton btnExit;

    public final LinearLayout buttonLayout;

    public final CardView cardQr;

    public final ImageView imgLogo;

    public final ImageView imgQr;

    public final TextView txtContact;

    public final TextView txtDeviceCode;

    public final TextView txtStatus;

    public final TextView txtTitle;

    private ActivityPremiumBinding(ConstraintLayout rootView, AppCompatButton btnActivated,
            AppCompatButton btnExit, LinearLayout buttonLayout, CardView cardQr, ImageView imgLogo,
            ImageView imgQr, TextView txtContact, TextView txtDeviceCode, TextView txtStatus,
            TextView txtTitle) {
        this.rootView = rootView;
        this.btnActivated = btnActivated;
        this.btnExit = btnExit;
        this.buttonLayout = buttonLayout;
        this.cardQr = cardQr;
        this.imgLogo = imgLogo;
        this.imgQr = imgQr;
        this.txtContact = txtContact;
        this.txtDeviceCode = txtDeviceCode;
        this.txtStatus = txtStatus;
        this.txtTitle = txtTitle;
    }

    /**
     * A result means all ten fields refer to views that were found. An absent one is reported by
     * a NullPointerException. A found view whose class differs from the cast type
     * throws ClassCastException instead.
     */
    public static ActivityPremiumBinding bind(View rootView) {
        // Updated before every lookup, so on failure it identifies the view just searched for. If
        // cardQr were absent, the message would be built from R.id.cardQr.
        int id = R.id.btnActivated;
        missingView: {
            AppCompatButton btnActivated = rootView.findViewById(id);
            if (btnActivated == null) break missingView;
            id = R.id.btnExit;
            AppCompatButton btnExit = rootView.findViewById(id);
            if (btnExit == null) break missingView;
            id = R.id.buttonLayout;
            LinearLayout buttonLayout = rootView.findViewById(id);
            if (buttonLayout == null) break missingView;
            id = R.id.cardQr;
            CardView cardQr = rootView.findViewById(id);
            if (cardQr == null) break missingView;
            id = R.id.imgLogo;
            ImageView imgLogo = rootView.findViewById(id);
            if (imgLogo == null) break missingView;
            id = R.id.imgQr;
            ImageView imgQr = rootView.findViewById(id);
            if (imgQr == null) break missingView;
            id = R.id.txtContact;
            TextView txtContact = rootView.findViewById(id);
            if (txtContact == null) break missingView;
            id = R.id.txtDeviceCode;
            TextView txtDeviceCode = rootView.findViewById(id);
            if (txtDeviceCode == null) break missingView;
            id = R.id.txtStatus;
            TextView txtStatus = rootView.findViewById(id);
            if (txtStatus == null) break missingView;
            id = R.id.txtTitle;
            TextView txtTitle = rootView.findViewById(id);
            if (txtTitle == null) break missingView;
            return new ActivityPremiumBinding((ConstraintLayout) rootView, btnActivated, btnExit, buttonLayout, cardQr, imgLogo, imgQr, txtContact, txtDeviceCode, txtStatus, txtTitle);
        }
        // getResourceName yields the package-qualified name of the failing id, giving a readable
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * attachToRoot is false, so inflate returns the layout root itself. Attachment, if requested,
     * happens afterwards through addView and needs a non-null parent.
     */
    public static ActivityPremiumBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_premium, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPremiumBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
