// Stand-in for ExoPlayer 2.7's Timeline (listener parameter type only).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
