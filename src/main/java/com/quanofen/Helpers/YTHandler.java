/*
 * Turns the signed-in user's YouTube playlists into a list of SoundCloud tracks through a chain of
 * HTTP calls. fetchPlaylist asks for the user's own channels through NetworkManager, and getIDs
 * pulls the channel ids. fetchPlaylists then fetches each channel's playlists on a new
 * HandlerThread, and fetchPlaylistItems gathers every playlist item on a second one. fetchVideos,
 * still on that second thread, searches SoundCloud by each item's title and keeps the first hit.
 * The listener gets the tracks only if at least one was found, and it is called on that background
 * thread.
 */
package com.quanofen.Helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YTHandler {
    protected String mAccessToken;
    protected Context mContext;
    private String[] channelIds;

    public YTHandler(String accessToken,Context context) {
        String BEARER = "Bearer %s";
        // Stores the whole header value, so token "abc" becomes "Bearer abc", which fetchJSON
        // sends unchanged.
        this.mAccessToken = String.format(BEARER,accessToken);
        mContext=context;
    }

    public void fetchPlaylist(final PlaylistHandlerListener listener) {
        // The base URL can be overridden through the quanofen.youtube.url system property;
        // mine=true limits the result to the token owner's channels.
        NetworkManager.getInstance().get(System.getProperty("quanofen.youtube.url", "https://www.googleapis.com/youtube/v3/") + "channels?part=contentDetails&mine=true", mContext,new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {
                Log.d("Works", response);
                String [] IDS = getIDs(response);
                fetchPlaylists(IDS,listener);
            }

            // Errors end the chain here, and the listener is not called.
            @Override
            public void OnFailure(String error) {

            }

            @Override
            public void OnStart() {

            }
        },mAccessToken);
    }
    /**
     * Reads the "id" of each object under "items": channel ids for a channels reply, playlist ids
     * for a playlists reply. For {"items":[{"id":"A"},{"id":"B"}]} it returns ["A","B"]. It
     * returns null when "items" is missing or empty or the text is not a JSON object.
     */
    protected String[] getIDs(String response){
        try {
            JSONObject jo = new JSONObject(response);
            JSONArray channelItems = jo.optJSONArray("items");
            if(channelItems != null && channelItems.length()>0){
                String IDS[] = new String[channelItems.length()];
                for (int i = 0; i < channelItems.length(); i++) {
                    JSONObject playList = channelItems.optJSONObject(i);
                    String id = playList.optString("id");
                    IDS[i]=id;
                }
                return IDS;
            }else{
                Log.d("playlist   ",jo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    protected void fetchPlaylists(final String IDS[], final PlaylistHandlerListener listener){
        final HandlerThread bg = new HandlerThread("playlists");
        bg.setPriority(Thread.MAX_PRIORITY);
        bg.start();
        final Handler backGround = new Handler(bg.getLooper());
        backGround.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String>IDS_TO_USE = new ArrayList<>();
                // With no channel ids the list stays empty but the chain still continues, and in
                // the end no tracks are reported.
                if (IDS != null) {
                    for (String s : IDS) {
                        String PLAYLIST_URL =System.getProperty("quanofen.youtube.url", "https://www.googleapis.com/youtube/v3/") + "playlists?part=snippet&channelId="+s;
                        String response = fetchJSON(PLAYLIST_URL);
                        // A failed fetch yields null, so that channel is skipped.
                        String[] playListIDs = response == null ? null : getIDs(response);
                        if(playListIDs!=null)
                            Collections.addAll(IDS_TO_USE, playListIDs);
                    }
                }
                fetchPlaylistItems(IDS_TO_USE,listener);
            }
        });

    }
    protected void fetchPlaylistItems(final ArrayList<String> playlists, final PlaylistHandlerListener listener){
        final HandlerThread bg = new HandlerThread("playlistItems");
        bg.setPriority(Thread.MAX_PRIORITY);
        bg.start();
        Handler backGround = new Handler(bg.getLooper());
        backGround.post(new Runnable() {
            @Override
            public void run() {
                // Collects whole playlist item objects from all playlists, not just ids, because
                // fetchVideos needs each item's snippet.
                JSONArray videoID= new JSONArray();
                for (String s : playlists) {
                    String PLAYLIST_ITEM_URL =System.getProperty("quanofen.youtube.url", "https://www.googleapis.com/youtube/v3/") + "playlistItems?part=snippet&playlistId="+s;
                    String response = fetchJSON(PLAYLIST_ITEM_URL);
                    // A failed fetch yields null, so that playlist is skipped.
                    if (response == null)
                        continue;
                    try {
                        JSONObject jo = new JSONObject(response);
                        JSONArray items = jo.optJSONArray("items");
                        if(items!=null)
                            for (int i = 0; i < items.length(); i++) {
                                videoID.put(items.get(i));
                            }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fetchVideos(videoID,listener);
            }
        });
    }

    /**
     * Runs on the caller's thread and does blocking network calls, so it must not run on the main
     * thread.
     */
    protected void fetchVideos(final JSONArray items, final PlaylistHandlerListener listener){
        Log.d("Videos",""+items.toString());
        JSONArray songs = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            try {

                JSONObject snippet = ((JSONObject)items.get(i)).optJSONObject("snippet");
                String title = snippet.optString("title");
                // Percent-encodes the title so it fits in the query string, for example "My Song"
                // becomes "My%20Song".
                if(title!=null)
                    title = Uri.encode(title);
                String VIDEO_URL = System.getProperty("quanofen.soundcloud.url", "https://api.soundcloud.com/") + "tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"
                        + "&limit=1&streamable=true&track_type=original&track_type=live&order=hotness&q=" + title;
                // authorize is false so the YouTube bearer token is not sent to the SoundCloud
                // host.
                String videoResponse = fetchJSON(VIDEO_URL, false);
                if(videoResponse!=null) {
                    // The search returns a JSON array; with limit=1 only its first element is
                    // used.
                    JSONArray optItems = new JSONArray(videoResponse);
                    if(optItems.length()>=1){
                        JSONObject song = optItems.optJSONObject(0);
                        // The client_id query is added to each stream_url so the stored track URL
                        // carries it.
                        String streamUrl = song.optString("stream_url") + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
                        song.put("stream_url",streamUrl);
                        songs.put(song);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(songs.length()>0)
            listener.onPlaylistReady(songs);

    }

    protected String extractSubstring(String source, String startStr, String endStr) {
        int i = source.indexOf(startStr);
        if (i > 0) {
            int e = source.indexOf(endStr);
            return source.substring(i, e + 1);
        } else {
            return null;
        }

    }

    protected String fetchJSON(String url) {
        return fetchJSON(url, true);
    }

    /**
     * Reads the body line by line and joins the lines without separators, which leaves JSON
     * intact. Any IOException, including the one getInputStream throws for error status codes,
     * gives null.
     */
    private String fetchJSON(String url, boolean authorize) {
        StringBuilder results = new StringBuilder();
        InputStream in;
        {
            try {

                URL weburl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) weburl.openConnection();
                connection.setRequestMethod("GET");
                if (authorize)
                    connection.addRequestProperty("Authorization", mAccessToken);
                in = connection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    results.append(line);
                }

                br.close();
                in.close();
                connection.disconnect();
            }catch (IOException e){
                e.printStackTrace();
                return null;
            }
        }

        return results.toString();
    }
}
