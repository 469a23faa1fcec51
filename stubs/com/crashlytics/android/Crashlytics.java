// Stand-in for Crashlytics: accepts breadcrumb logs; nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * The message is dropped; the library also writes it to logcat.
     */
    public static void log(int priority, String tag, String msg) {
    }
}
