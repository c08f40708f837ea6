/*
 * Reports device facts for display or reporting, read from Build, the resource Configuration and
 * PackageManager. It is a stateless singleton. The device class falls back in order: TV, then
 * Tablet, then Phone.
 */
package com.tv365.xvt.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public final class DeviceInfo {

    public static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() {}

    public final String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public final String getModel() {
        return Build.MODEL;
    }

    /**
     * Upper-cases only the first character, using Locale.ROOT, and leaves the rest as it is, so
     * "samsung" becomes "Samsung"; an empty brand is returned unchanged.
     */
    public final String getBrand() {
        String brand = Build.BRAND;

        if (brand.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(brand.charAt(0)).toUpperCase(Locale.ROOT));
            sb.append(brand.substring(1));
            return sb.toString();
        }

        return brand;
    }

    public final String getDeviceType(Context context) {

        int uiMode = context.getResources()
                           .getConfiguration()
                           .uiMode;

        // The TV check runs before the size check, so a large-screen television reports "TV", not
        // "Tablet".
        if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "TV";
        }

        if (isTablet(context)) {
            return "Tablet";
        }

        return "Phone";
    }

    private boolean isTablet(Context context) {

        int screenLayout = context.getResources()
                .getConfiguration().screenLayout;

        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Both the LARGE and XLARGE size classes count as a tablet; NORMAL and SMALL do not.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public final String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public final int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public final String getAppVersion(Context context) {

        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String versionName = packageInfo.versionName;

            // "Unknown" is returned both when versionName is null and when the package lookup
            // throws.
            return versionName != null ? versionName : "Unknown";

        }
        catch (PackageManager.NameNotFoundException ignored) {}

        return "Unknown";
    }
}
