/*
 * Reports whether the running app has the expected package name and is signed by a certificate
 * whose SHA-256 fingerprint matches a fixed value. Any exception during the lookup is swallowed
 * and gives false.
 */
package com.tv365.xvt.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class SignatureChecker {

    public static final SignatureChecker INSTANCE = new SignatureChecker();

    private static final String VALID_PACKAGE = "com.tv365.xvt.app";
    /**
     * Colon-separated pairs of hex digits, compared case-insensitively against the computed
     * fingerprint.
     */
    private static final String VALID_SHA256 = "08:47:0E:2B:9A:9E:17:30:5A:9A:0A:89:60:5F:7E:5B:22:A0:F7:62:0F:DD:2D:D6:04:B6:5F:12:55:79:B5:8E";

    private SignatureChecker() {}

    public static CharSequence formatHexByte(byte b) {
        return isValid$lambda$0(b);
    }

    private static final CharSequence isValid$lambda$0(byte b) {
        return String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    public static boolean isValid(Context context) {

        // The package name is checked first, so a renamed package fails before PackageManager is
        // queried.
        if (!Intrinsics.areEqual(context.getPackageName(), VALID_PACKAGE)) {
            return false;
        }


        try {

            PackageInfo packageInfo;
            Signature[] signatures;
            // On API 28 and above the signers come from SigningInfo; older versions read the
            // signatures field requested with GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(context
                                        .getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES);

                SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(context
                                .getPackageName(), PackageManager.GET_SIGNATURES);

                signatures = packageInfo.signatures;
            }

            if (signatures != null) {

                for (Signature signature : signatures) {
                    // Hashes each certificate's encoded bytes; one matching signer among several
                    // is enough to return true.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());

                    String hex = ArraysKt.joinToString(digest, ":", "", "", -1, "...", SignatureChecker::formatHexByte);

                    if (hex.equalsIgnoreCase(VALID_SHA256)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception ignored) {}
        return false;
    }
}
