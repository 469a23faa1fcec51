// Stand-in for Nuance SpeechKit's Audio: text to be spoken by android.speech.tts.TextToSpeech, or raw PCM (earcons).
package com.nuance.speechkit;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Audio {

    final String text;
    final Locale locale;
    final byte[] pcm;
    final PcmFormat format;

    Audio(String text, Locale locale) {
        this.text = text;
        this.locale = locale;
        this.pcm = null;
        this.format = null;
    }

    public Audio(Context context, int rawResource, PcmFormat format) {
        this.text = null;
        this.locale = null;
        this.format = format;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(rawResource)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.pcm = out.toByteArray();
    }
}
