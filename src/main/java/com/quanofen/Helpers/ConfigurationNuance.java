/*
 * Connection settings for the Nuance SpeechKit client: app key and id, a server URI with the app
 * id placed before the host, and 16 kHz, mono, signed 16-bit PCM audio.
 */
package com.quanofen.Helpers;

import android.net.Uri;

import com.nuance.speechkit.PcmFormat;

public class ConfigurationNuance {

    public static final String APP_KEY = "YOUR_NUANCE_APP_KEY";
    public static final String APP_ID = "YOUR_NUANCE_APP_ID";
    public static final PcmFormat PCM_FORMAT = new PcmFormat(PcmFormat.SampleFormat.SignedLinear16, 16000, 1);
    public static final Uri SERVER_URI = Uri.parse("nmsps://" + APP_ID + "@jta.nmdp.nuancemobility.net:443");
    public static final String SERVER_HOST = "jta.nmdp.nuancemobility.net";
    public static final String SERVER_PORT = "443";
}
