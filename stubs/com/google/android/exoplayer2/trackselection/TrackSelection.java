// Stand-in for ExoPlayer 2.7's TrackSelection and its Factory (track choice is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
