// Stand-in for ExoPlayer 2.7's ExtractorsFactory (container parsing is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
