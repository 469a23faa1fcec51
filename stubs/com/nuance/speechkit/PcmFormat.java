// Stand-in for Nuance SpeechKit's PcmFormat: the sample rate and channels of raw PCM audio (earcons).
package com.nuance.speechkit;

public class PcmFormat {

    public enum SampleFormat { SignedLinear16 }

    final int sampleRate;
    final int channels;

    public PcmFormat(SampleFormat sampleFormat, int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
