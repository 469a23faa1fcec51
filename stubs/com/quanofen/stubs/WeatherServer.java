// Stand-in for the weather server (OpenWeatherMap's current-weather call, PagerActivity.getWeather), which can't be
// had here: a small HTTP server on this machine answering GET <base>weather?lat=&lon=&units= with the weather of
// the nearest of its seeded places. The app is pointed at it with the system property quanofen.weather.url.
// The Authorization header of the last request is kept in authorization (null when there was none).
package com.quanofen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class WeatherServer {
    // name, lat, lon, condition id, description, icon, temperature in Celsius
    private static final Object[][] PLACES = {
            {"Tel Aviv", 32.08, 34.78, 800, "clear sky", "01d", 24.4},
            {"Oslo", 59.91, 10.75, 601, "snow", "13d", -3.2},
            {"Miami", 25.76, -80.19, 211, "thunderstorm", "11d", 29.0},
            {"London", 51.51, -0.13, 500, "light rain", "10d", 12.6}};

    public static volatile String authorization;
    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", this::handle);
    }

    public static WeatherServer start(int port) throws IOException {
        WeatherServer weatherServer = new WeatherServer(port);
        weatherServer.server.start();
        return weatherServer;
    }

    /** The base URL the app is pointed at (PagerActivity reads it from the quanofen.weather.url property). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        double lat, lon;
        // No appid is checked, unlike OpenWeatherMap, which answers 401 without a valid one.
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            answer.addProperty("cod", "400");
            answer.addProperty("message", "wrong latitude or longitude");
            ApiServer.respond(exchange, 400, answer);
            return;
        }
        // Any coordinates, even out of range, get the weather of the nearest seeded place.
        Object[] nearest = PLACES[0];
        for (Object[] place : PLACES) {
            if (distance(place, lat, lon) < distance(nearest, lat, lon))
                nearest = place;
        }
        double celsius = (Double) nearest[6];
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        JsonObject now = new JsonObject();
        now.addProperty("id", (Integer) nearest[3]);
        now.addProperty("description", (String) nearest[4]);
        now.addProperty("icon", (String) nearest[5]);
        JsonArray weather = new JsonArray();
        weather.add(now);
        JsonObject main = new JsonObject();
        main.addProperty("temp", Math.round(temp * 100) / 100.0);
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", lat);
        coord.addProperty("lon", lon);
        answer.add("coord", coord);
        answer.add("weather", weather);
        answer.add("main", main);
        answer.addProperty("name", (String) nearest[0]);
        answer.addProperty("cod", 200);
        ApiServer.respond(exchange, 200, answer);
    }

    private static double distance(Object[] place, double lat, double lon) {
        return Math.hypot((Double) place[1] - lat, (Double) place[2] - lon);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer weatherServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 3001);
        System.out.println("Weather server stand-in at " + weatherServer.baseUrl());
    }
}
