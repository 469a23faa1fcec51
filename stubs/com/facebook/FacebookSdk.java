// Stand-in for the Facebook SDK's FacebookSdk: keeps the application Context given at init (no sign-in service here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The context kept by sdkInitialize; null before it. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
