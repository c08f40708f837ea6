/*
 * Provides typed access to the TV edition of the premium screen, read from activity_premium_tv. It
 * declares the same ten views under the same ids as the phone edition. bind walks the ids in
 * declaration order, and any lookup returning null sends control to a single error path that
 * throws naming that id. A successful bind casts the root to ConstraintLayout and stores
 * it privately, so getRoot always returns the view given to bind.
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
 * Binding pour activity_premium_tv.xml
 */
public final class ActivityPremiumTvBinding {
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

    /**
     * Private, so instances exist only after bind has confirmed every child; the constructor
     * itself accepts nulls without complaint.
     */
    private ActivityPremiumTvBinding(ConstraintLayout rootView, AppCompatButton btnActivated,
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
     * Order decides what gets reported. With both imgQr and txtStatus absent, id stops at
     * R.id.imgQr and only that name appears in the message, since the remaining lookups are
     * skipped.
     */
    public static ActivityPremiumTvBinding bind(View rootView) {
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
            // Reached only when all ten lookups succeeded. The root cast is the last step that can
            // still fail, throwing ClassCastException if the layout root is not a
            // ConstraintLayout.
            return new ActivityPremiumTvBinding((ConstraintLayout) rootView, btnActivated, btnExit, buttonLayout, cardQr, imgLogo, imgQr, txtContact, txtDeviceCode, txtStatus, txtTitle);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Throws whenever bind does, even after the view was added to parent. A caller passing
     * true must therefore handle both an attached tree and no binding.
     */
    public static ActivityPremiumTvBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_premium_tv, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Convenience form with a null parent and no attachment.
     */
    public static ActivityPremiumTvBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
}
