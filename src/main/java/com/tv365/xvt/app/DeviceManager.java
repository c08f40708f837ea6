/*
 * Produces a stable device code of the form TV365-DT- followed by six hex digits. Four preference
 * stores are read: three under legacy names and keys, plus this class's own. The first valid code
 * is used; failing that, one is derived from a SHA-256 of ANDROID_ID. Either way the code is
 * written back to all four stores so that later reads agree. getDeviceCode is synchronized, so
 * concurrent callers cannot derive and write codes at the same time.
 */
package com.tv365.xvt.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DeviceManager {

    public static final DeviceManager INSTANCE = new DeviceManager();

    private static final String PREF_NAME = "tv365_device_identity";

    private static final String KEY_DEVICE_CODE = "device_code_v3";

    private DeviceManager() {}

    /**
     * Formats one byte as two upper-case hex digits, for example (byte) 0x0A gives "0A" and (byte)
     * -1 gives "FF".
     */
    public static CharSequence formatHexByte(byte b) {
        return sha256$lambda$2(b);
    }

    /**
     * Requires the exact prefix and six upper-case hex digits, so callers trim and upper-case
     * first; "tv365-dt-abc123" passes only after that step.
     */
    private static boolean isValid(String value) {
        return value != null
                && Pattern.compile("^TV365-DT-[A-F0-9]{6}$").matcher(
                value).matches();
    }

    public static synchronized String getDeviceCode(Context context) {
        Context app = context.getApplicationContext();

        SharedPreferences own = app.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences premium = app.getSharedPreferences("tv365_premium_device", 0);
        // The array order sets the priority: premium "id" first, then "premium_device_id", then
        // "device_code", and this class's own key last.
        String[] strArr = {premium.getString("id", (String) null),
                           app.getSharedPreferences("tv365_device_id", 0).getString("premium_device_id", (String) null),
                           app.getSharedPreferences("tv365_device", 0).getString("device_code", (String) null),
                           own.getString(KEY_DEVICE_CODE, (String) null)};

        // First stored code that is valid after trimming and upper-casing
        String candidate = null;
        Iterator iterator = Arrays.asList(strArr).iterator();
        while (iterator.hasNext()) {
            String stored = (String) iterator.next();
            String normalized = stored != null
                    ? StringsKt.trim(stored).toString().toUpperCase(Locale.ROOT) : null;
            if (isValid(normalized)) {
                // Keeps the raw stored string; it is normalized again below before being used.
                candidate = stored;
                break;
            }
        }

        String canonical = candidate != null
                ? StringsKt.trim(candidate).toString().toUpperCase(Locale.ROOT) : null;
        // This check fails only when no stored value was valid, because canonical is then null.
        if (isValid(canonical)) {

            // Written back even when it was found, so that all four stores end up holding the same
            // value.
            persistCanonicalEverywhere(app, canonical);
            return canonical;
        }

        String androidId = Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null ANDROID_ID becomes empty, and any blank value hashes a fixed seed instead, so
        // every such device gets the same code.
        String raw = androidId != null ? StringsKt.trim(androidId).toString() : null;
        if (raw == null) {
            raw = "";
        }
        String hash = sha256(StringsKt.isBlank(raw) ? "TV365-UNKNOWN" : raw);

        StringBuilder sb = new StringBuilder();
        sb.append("TV365-DT-");
        // Takes the first six characters of the hex digest; Math.min stops substring from throwing
        // if the string were shorter.
        String substring = hash.substring(0, Math.min(hash.length(), 6));

        sb.append(substring);
        canonical = sb.toString();

        persistCanonicalEverywhere(app, canonical);
        return canonical;
    }

    private static void persistCanonicalEverywhere(Context context, String code) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DEVICE_CODE, code)
                .apply();

        context.getSharedPreferences("tv365_premium_device", 0)
                .edit()
                .putString("id", code)
                .apply();

        context.getSharedPreferences("tv365_device_id", 0)
                .edit()
                .putString("premium_device_id", code)
                .apply();

        context.getSharedPreferences("tv365_device", 0)
                .edit()
                .putString("device_code", code)
                .apply();
    }

    private static String sha256(String raw) {

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] bytes = raw.getBytes(Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            return ArraysKt.joinToString(hash, "", "", "", -1, "...", DeviceManager::formatHexByte);
        } catch (Throwable th) {
            // Any failure, including NoSuchAlgorithmException, is rethrown unchecked and
            // unwrapped, so getDeviceCode may throw it.
            throw sneakyThrow(th);
        }
    }

    private static final CharSequence sha256$lambda$2(byte b) {
        return String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
