// Stand-in for the places autocomplete server (Google Places' autocomplete call, STTHelper.getItems through
// PlaceAutocompleteAPI), which can't be had here: a small HTTP server on this machine answering
// GET <base>autocomplete/json?key=&input=&components=country:xx with its seeded places whose name holds every
// word of the input, in that country. The app is pointed at it with the system property quanofen.places.url.
package com.quanofen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;

public class PlacesServer {
    // description, country
    private static final String[][] PLACES = {
            {"Azrieli Center, Derech Menachem Begin, Tel Aviv-Yafo, Israel", "il"},
            {"Azrieli Mall Haifa, Haifa, Israel", "il"},
            {"Dizengoff Center, Dizengoff Street, Tel Aviv-Yafo, Israel", "il"},
            {"Carmel Market, Tel Aviv-Yafo, Israel", "il"},
            {"Golden Gate Park, San Francisco, CA, USA", "us"},
            {"Central Park, New York, NY, USA", "us"}};

    private final HttpServer server;

    public PlacesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/place/autocomplete/json", this::handle);
    }

    public static PlacesServer start(int port) throws IOException {
        PlacesServer placesServer = new PlacesServer(port);
        placesServer.server.start();
        return placesServer;
    }

    /** The base URL the app is pointed at (PlaceAutocompleteAPI reads it from the quanofen.places.url property). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/place/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        JsonArray predictions = new JsonArray();
        String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        String country = query.getOrDefault("components", "").replace("country:", "").toLowerCase(Locale.ROOT);
        // Any non-empty key is accepted, unlike Google Places, which answers REQUEST_DENIED for an
        // unknown key.
        if (query.getOrDefault("key", "").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
        } else {
            for (String[] place : PLACES) {
                boolean match = !input.isEmpty() && (country.isEmpty() || country.equals(place[1]));
                for (String word : input.split("\\s+"))
                    match &= place[0].toLowerCase(Locale.ROOT).contains(word);
                if (match) {
                    JsonObject prediction = new JsonObject();
                    prediction.addProperty("description", place[0]);
                    predictions.add(prediction);
                }
            }
            answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        }
        answer.add("predictions", predictions);
        ApiServer.respond(exchange, 200, answer);
    }

    public static void main(String[] args) throws IOException {
        PlacesServer placesServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 3002);
        System.out.println("Places server at " + placesServer.baseUrl());
    }
}
