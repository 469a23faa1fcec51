// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter (nothing measures bandwidth here).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
