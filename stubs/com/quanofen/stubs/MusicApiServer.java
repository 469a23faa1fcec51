// Stand-in for the YouTube Data API v3, the Spotify Web API and SoundCloud's track search, which YTHandler
// and SpotifyHandler call and which can't be had here: one small HTTP server on this machine, its state in
// memory, seeded with one signed-in listener (SEED_TOKEN), one (OTHER_TOKEN) with a YouTube playlist and a
// Spotify playlist that are gone (404), one (NO_SPOTIFY_TOKEN) with no Spotify playlists, and a SoundCloud
// catalogue. The app is pointed at it with the properties quanofen.youtube.url, quanofen.spotify.url and
// quanofen.soundcloud.url (see urls()).
package com.quanofen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MusicApiServer {
    public static final String SEED_TOKEN = "listener-token";
    public static final String OTHER_TOKEN = "other-listener-token";
    public static final String NO_SPOTIFY_TOKEN = "no-spotify-token";

    private final HttpServer server;
    private final Map<String, String> channels = new LinkedHashMap<>();          // token -> YouTube channel
    private final Map<String, List<String>> ytPlaylists = new LinkedHashMap<>(); // channel -> playlist ids
    private final Map<String, List<String>> ytItems = new LinkedHashMap<>();     // playlist -> video titles
    private final Map<String, List<String>> spPlaylists = new LinkedHashMap<>(); // token -> Spotify playlist ids
    private final Map<String, List<String>> spTracks = new LinkedHashMap<>();    // playlist -> track names
    private final List<JsonObject> tracks = new ArrayList<>();                   // SoundCloud catalogue

    public MusicApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        channels.put(SEED_TOKEN, "UC1");
        ytPlaylists.put("UC1", List.of("PL1", "PL2"));
        ytItems.put("PL1", List.of("Night Drive", "Coastline"));
        ytItems.put("PL2", List.of("Unknown Demo"));
        spPlaylists.put(SEED_TOKEN, List.of("sp1"));
        spTracks.put("sp1", List.of("Coastline", "Open Road"));
        channels.put(OTHER_TOKEN, "UC2");
        ytPlaylists.put("UC2", List.of("PL1", "PLgone"));
        spPlaylists.put(OTHER_TOKEN, List.of("spgone", "sp1"));
        channels.put(NO_SPOTIFY_TOKEN, "UC3");
        String[][] catalogue = {{"101", "Night Drive", "900"}, {"102", "Night Drive (live)", "40"}, {"103", "Coastline", "300"},
                {"104", "Open Road", "120"}};
        for (String[] t : catalogue) {
            JsonObject track = new JsonObject();
            track.addProperty("id", Integer.parseInt(t[0]));
            track.addProperty("title", t[1]);
            track.addProperty("playback_count", Integer.parseInt(t[2]));
            track.addProperty("streamable", true);
            track.addProperty("stream_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/soundcloud/tracks/" + t[0] + "/stream");
            tracks.add(track);
        }
    }

    public static MusicApiServer start(int port) throws IOException {
        MusicApiServer musicApiServer = new MusicApiServer(port);
        musicApiServer.server.start();
        return musicApiServer;
    }

    /** Points the app's YouTube, Spotify and SoundCloud URLs at this server. */
    public void urls() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("quanofen.youtube.url", base + "/youtube/v3/");
        System.setProperty("quanofen.spotify.url", base + "/spotify/v1/");
        System.setProperty("quanofen.soundcloud.url", base + "/soundcloud/");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        JsonElement answer;
        if (path.startsWith("/soundcloud/tracks.json")) {
            answer = search(query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("limit", "50")));
        } else if (!channels.containsKey(token)) {
            ApiServer.respond(exchange, 401, new JsonObject());
            return;
        } else if (path.equals("/youtube/v3/channels")) {
            answer = items(List.of(channels.get(token)), id -> id(id));
        } else if (path.equals("/youtube/v3/playlists")) {
            answer = items(ytPlaylists.getOrDefault(query.get("channelId"), List.of()), id -> id(id));
        } else if (path.equals("/youtube/v3/playlistItems") && ytItems.containsKey(query.get("playlistId"))) {
            answer = items(ytItems.getOrDefault(query.get("playlistId"), List.of()), title -> {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", title);
                JsonObject item = new JsonObject();
                item.add("snippet", snippet);
                return item;
            });
        } else if (path.equals("/spotify/v1/me/playlists")) {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/spotify/v1/playlists/";
            answer = items(spPlaylists.getOrDefault(token, List.of()), id -> {
                JsonObject item = id(id);
                item.addProperty("href", base + id);
                return item;
            });
        } else if (path.startsWith("/spotify/v1/playlists/") && spPlaylists.getOrDefault(token, List.of()).contains(path.substring(22))
                && spTracks.containsKey(path.substring(22))) {
            JsonObject playlist = new JsonObject();
            playlist.add("tracks", items(spTracks.get(path.substring(22)), name -> {
                JsonObject track = new JsonObject();
                track.addProperty("name", name);
                JsonObject item = new JsonObject();
                item.add("track", track);
                return item;
            }));
            answer = playlist;
        } else {
            ApiServer.respond(exchange, 404, new JsonObject());
            return;
        }
        ApiServer.respond(exchange, 200, answer);
    }

    // Streamable tracks whose title holds the words asked for, the most played first.
    private JsonArray search(String q, int limit) {
        JsonArray found = new JsonArray();
        // Matches the query as one substring of the title only, unlike SoundCloud's search, which
        // matches words across fields.
        tracks.stream().filter(t -> t.get("streamable").getAsBoolean()
                        && t.get("title").getAsString().toLowerCase().contains(q.toLowerCase()))
                .sorted(Comparator.comparingInt((JsonObject t) -> t.get("playback_count").getAsInt()).reversed())
                .limit(limit).forEach(found::add);
        return found;
    }

    private static JsonObject id(String id) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        return item;
    }

    private static JsonObject items(List<String> values, java.util.function.Function<String, JsonObject> item) {
        JsonArray array = new JsonArray();
        values.forEach(v -> array.add(item.apply(v)));
        JsonObject answer = new JsonObject();
        answer.add("items", array);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        MusicApiServer musicApiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 3001);
        System.out.println("YouTube/Spotify/SoundCloud stand-in on port " + musicApiServer.server.getAddress().getPort() + ", token " + SEED_TOKEN);
    }
}
