// Stand-in for Fabric: accepts the kits; no crash-reporting or sign-in service is started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts no kits, unlike Fabric, which initializes each one.
     */
    public static void with(Context context, Kit... kits) {
    }
}
