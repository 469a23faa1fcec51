// Stand-in for ExoPlayer 2.7's DefaultTrackSelector (track choice is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
