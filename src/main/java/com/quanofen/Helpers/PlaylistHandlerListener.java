package com.quanofen.Helpers;

import org.json.JSONArray;

/**
 * Receives a fetched playlist: song objects with title, id and a ready stream_url. Called on a
 * background thread.
 */
public interface PlaylistHandlerListener {
    /**
     * Implementations must move UI work to the main thread themselves.
     */
    void onPlaylistReady(JSONArray songs);
}
