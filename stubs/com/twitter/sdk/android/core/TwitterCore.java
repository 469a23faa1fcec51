// Stand-in for Twitter Kit's TwitterCore: a Fabric kit that accepts its config (no sign-in service here).
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
