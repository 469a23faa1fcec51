// Stand-in for ExoPlayer 2.7's TrackSelector (track choice is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
