package com.quanofen.Helpers;

import android.os.Build;

/**
 * Tells an emulator from a device, where there is no wheel to scan for and no speaker animation.
 */
public class DeviceUtil {

    public static boolean isEmulator() {
        // A single matching build value is enough. For example, a PRODUCT starting with "sdk"
        // returns true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk");
    }
}
