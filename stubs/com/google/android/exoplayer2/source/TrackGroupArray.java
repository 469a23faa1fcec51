// Stand-in for ExoPlayer 2.7's TrackGroupArray (listener parameter type only).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
