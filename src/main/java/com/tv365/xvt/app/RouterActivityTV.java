/*
 * Launch router that picks a splash screen from the device type and then finishes itself. A
 * television UI mode, or a smallest screen width of at least 600dp, goes to SplashActivityTV;
 * everything else goes to SplashActivity.
 */
package com.tv365.xvt.app;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * MÀN HÌNH ĐIỀU HƯỚNG CHÍNH (ROUTER)
 * Kiểm tra thiết bị là TV hay Điện thoại để vào giao diện phù hợp.
 */
public final class RouterActivityTV extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTV = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;

        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;

        // For example, a phone at 411dp gets the phone splash, while a tablet at 800dp gets the TV
        // splash.
        boolean isTablet = smallestScreenWidthDp >= 600;
        startActivity(isTV || isTablet ? new Intent(
                this, SplashActivityTV.class) : new Intent(
                this, SplashActivity.class));

        // Finishing right after the launch keeps the router out of the back stack, so Back from
        // the splash does not return here.
        finish();
    }
}
