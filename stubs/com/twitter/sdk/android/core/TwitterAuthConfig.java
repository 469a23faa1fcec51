// Stand-in for Twitter Kit's TwitterAuthConfig: the consumer key and secret (no sign-in service here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /**
     * Null key or secret is accepted, unlike Twitter Kit, which throws.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
