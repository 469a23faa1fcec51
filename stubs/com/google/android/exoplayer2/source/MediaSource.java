// Stand-in for ExoPlayer 2.7's MediaSource: what the stand-in player streams.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
