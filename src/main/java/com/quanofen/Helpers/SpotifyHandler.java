/*
 * Builds a playable track list from the user's Spotify playlists by chaining asynchronous
 * requests: one call lists the playlists, one call per playlist reads its tracks, and a shared
 * counter lets the last finishing request turn the gathered song names into SoundCloud search
 * results. The listener hears back only when at least one track is found; failures along the way
 * end silently. Base URLs come from system properties with public defaults, and the parent's
 * access token goes with each Spotify request.
 */
package com.quanofen.Helpers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyHandler extends YTHandler {

    /**
     * Number of playlist requests still outstanding; set before the requests start and lowered
     * once per request, whether it succeeds or fails.
     */
    private int mCounter;

    private synchronized void decreaseCounter() {
        mCounter--;
    }

    private synchronized void setCounter(int newValue) {
        mCounter = newValue;
    }

    private int getCounter() {
        return mCounter;
    }

    public SpotifyHandler(String mAccessToken, Context mContext) {
        super(mAccessToken, mContext);
    }

    @Override
    public void fetchPlaylist(final PlaylistHandlerListener handlerListener) {
        NetworkManager.getInstance().get(System.getProperty("quanofen.spotify.url", "https://api.spotify.com/v1/") + "me/playlists", mContext, new NetworkManager.NetworkListener() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(String response) {
                Log.d("Works", response);
                // getIDs returns null when there are no playlists; fetchPlaylists then has nothing
                // to fetch.
                String[] ids = getIDs(response);
                fetchPlaylists(ids, handlerListener);
            }

            @Override
            public void OnFailure(String error) {
            }
        }, mAccessToken);
    }


    @Override
    protected String[] getIDs(String data) {
        try {
            JSONObject object = new JSONObject(data);
            JSONArray jsonArray = object.optJSONArray("items");
            if (jsonArray != null && jsonArray.length() > 0) {
                String[] ids = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject newObject = jsonArray.optJSONObject(i);
                    ids[i] = newObject.optString("href");
                }
                return ids;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void fetchPlaylists(String[] ids, final PlaylistHandlerListener handlerListener) {
        // Song names from all playlists collect in this one list, in the order responses arrive.
        final ArrayList<String> sNames = new ArrayList<>();
        if (ids == null)
            return;
        // Set before any request goes out so an early response cannot reach zero too soon; for
        // example, three ids start it at 3, and the third request to finish, whatever its outcome,
        // builds the playlist.
        setCounter(ids.length);
        for (String id : ids) {
            NetworkManager.getInstance().get(id, mContext, new NetworkManager.NetworkListener() {
                @Override
                public void OnStart() {
                }

                @Override
                public void OnSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONObject tracks = object.optJSONObject("tracks");
                        JSONArray tr = tracks.optJSONArray("items");
                        if (tr != null && tr.length() > 0) {
                            for (int j = 0; j < tr.length(); ++j) {
                                JSONObject song = tr.getJSONObject(j).optJSONObject("track");
                                if (song != null) {
                                    String songName = song.optString("name");
                                    sNames.add(songName);
                                }
                            }
                        }
                        // The decrement comes after this playlist's songs are added, so the last
                        // request sees every name.
                        decreaseCounter();
                        // All playlists have been loaded
                        if (getCounter() == 0) {
                            preparePlaylist(sNames, handlerListener);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error is thrown before the decrement and routed to OnFailure, so
                        // this request still counts down exactly once.
                        OnFailure(e.toString());
                    }
                }

                // A failed or unreadable playlist counts as loaded, without songs.
                @Override
                public void OnFailure(String error) {
                    decreaseCounter();
                    if (getCounter() == 0) {
                        preparePlaylist(sNames, handlerListener);
                    }
                }
            }, mAccessToken);
        }
    }

    /**
     * Searches SoundCloud for each of the first 20 names, keeps the top result of each search, and
     * calls the listener once with all tracks found; it runs on the thread of the final callback
     * and calls fetchJSON once per name, one after another.
     */
    private void preparePlaylist(ArrayList<String> songNames, PlaylistHandlerListener listener) {
        JSONArray songs = new JSONArray();
        // Example: 35 names become the first 20; 20 or fewer are kept as they are.
        if (songNames.size() > 20) {
            songNames = new ArrayList<>(songNames.subList(0, 20));
        }
        for (String s : songNames) {
            String url = System.getProperty("quanofen.soundcloud.url", "http://api.soundcloud.com/") + "tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&limit=1&streamable=true&track_type=original&track_type=live&order=hotness&q=" + Uri.encode(s);
            String data = fetchJSON(url);
            if (data != null) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() >= 1) {
                        JSONObject object = jsonArray.optJSONObject(0);
                        String streamUrl = object.optString("stream_url");
                        // The returned stream_url is rewritten with the client_id query appended
                        // before the track object is kept.
                        object.put("stream_url", streamUrl + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
                        songs.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no tracks found the listener is not called at all.
        if (songs.length() > 0) {
            listener.onPlaylistReady(songs);
        }
    }

}
