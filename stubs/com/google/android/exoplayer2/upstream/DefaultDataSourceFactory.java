// Stand-in for ExoPlayer 2.7's DefaultDataSourceFactory (loading is left to android.media.MediaPlayer).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
