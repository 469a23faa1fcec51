// Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory (container parsing is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
