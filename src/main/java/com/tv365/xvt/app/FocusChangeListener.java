package com.tv365.xvt.app;

import android.view.View;
import android.widget.TextView;

/**
 * Restyles a text button made by createFocusableText when the D-pad focus enters or leaves it.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MainActivityTV.styleButton((TextView) view, hasFocus);
    }
}
