/*
 * Inflates eight view-binding classes, for the phone and TV main, premium and splash screens and
 * two overlays. Each is inflated through a LayoutInflater themed with Theme_TV365, and one view
 * per binding is asserted present. A layout that loses a bound id, or needs a theme attribute the
 * app theme lacks, fails here rather than at runtime.
 */
package com.tv365.xvt.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;


import com.tv365.xvt.app.databinding.ActivityMainBinding;
import com.tv365.xvt.app.databinding.ActivityMainTvBinding;
import com.tv365.xvt.app.databinding.ActivityPremiumBinding;
import com.tv365.xvt.app.databinding.ActivityPremiumTvBinding;
import com.tv365.xvt.app.databinding.ActivitySplashBinding;
import com.tv365.xvt.app.databinding.ActivitySplashTvBinding;
import com.tv365.xvt.app.databinding.GestureOverlayBinding;
import com.tv365.xvt.app.databinding.PlayerOverlayBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates under the app theme and binds all the views its binding class asks for. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutBindsItsViews() {
        // The theme wrapper gives the layouts the app theme's attributes, which the bare
        // application context would not supply.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.Theme_TV365));
        assertNotNull(ActivityMainBinding.inflate(inflater).webView);
        // The TV main binding is checked through findViewById on its root rather than a binding
        // field.
        assertNotNull(ActivityMainTvBinding.inflate(inflater).getRoot().findViewById(R.id.splashLayout));
        assertNotNull(ActivityPremiumBinding.inflate(inflater).imgQr);
        assertNotNull(ActivityPremiumTvBinding.inflate(inflater).btnActivated);
        ActivitySplashBinding splash = ActivitySplashBinding.inflate(inflater);
        // The splash root itself carries the id main, so the binding's field and getRoot() are the
        // same object.
        assertSame(splash.getRoot(), splash.main);
        assertNotNull(ActivitySplashTvBinding.inflate(inflater).imgSplashLogo);
        assertNotNull(GestureOverlayBinding.inflate(inflater).progressVolume);
        assertNotNull(PlayerOverlayBinding.inflate(inflater).txtQuality);
    }
}
