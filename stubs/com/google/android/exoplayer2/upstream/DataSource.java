// Stand-in for ExoPlayer 2.7's DataSource.Factory (loading is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
