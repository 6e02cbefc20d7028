/*
 * A stand-in for the web services the app calls, which are out of reach here: IP geolocation
 * (get.geojs.io), Open-Meteo's geocoder and forecast, and Nominatim. Installed as the JVM's http and
 * https handler, it answers those four hosts from stubs/places.txt and the clock; any other host
 * fails as with no network.
 */
package com.telritor.christmascountdown.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WebStandIn implements URLStreamHandlerFactory {

    /** The places file; the system property stubs.places names another. */
    private static final String PLACES = "stubs/places.txt";
    private static boolean installed;

    /** Routes the JVM's http and https requests here; once per JVM. */
    public static synchronized void install() {
        if (installed) return;
        try {
            URL.setURLStreamHandlerFactory(new WebStandIn());
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM, whose stand-in answers the same.
        }
        installed = true;
    }

    @Override public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) return null;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                return new Reply(url);
            }
        };
    }

    private static final class Reply extends HttpURLConnection {
        private byte[] body;

        Reply(URL url) { super(url); }

        @Override public void connect() throws IOException {
            if (body != null) return;
            Map<String, String> q = query(url.getQuery());
            try {
                switch (url.getHost()) {
                    case "get.geojs.io": body = bytes(geolocate()); break;
                    case "geocoding-api.open-meteo.com": body = bytes(geocode(q)); break;
                    case "nominatim.openstreetmap.org": body = bytes(nominatim(q)); break;
                    case "api.open-meteo.com": body = bytes(forecast(q)); break;
                    default: throw new UnknownHostException(url.getHost());
                }
                responseCode = 200;
            } catch (JSONException | RuntimeException e) {
                body = bytes("{\"error\":true,\"reason\":\"" + e.getMessage() + "\"}");
                responseCode = 400;
            }
            connected = true;
        }

        @Override public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode != 200) throw new IOException("HTTP " + responseCode);
            return new ByteArrayInputStream(body);
        }

        @Override public void disconnect() { }

        @Override public boolean usingProxy() { return false; }
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** The places file's rows: name, region, country, latitude, longitude, addresses, category. */
    private static List<String[]> places() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.places", PLACES)), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    /** The caller's address, looked up in the places' address column. */
    private static JSONObject geolocate() throws IOException, JSONException {
        String caller = InetAddress.getLoopbackAddress().getHostAddress();
        for (String[] p : places()) {
            if ((" " + p[5] + " ").contains(" " + caller + " ")) {
                return new JSONObject().put("ip", caller).put("city", p[0]).put("region", p[1])
                        .put("country", p[2]).put("latitude", p[3]).put("longitude", p[4]);
            }
        }
        return new JSONObject().put("ip", caller);
    }

    /**
     * As Open-Meteo's geocoder: one character finds nothing, two match a name exactly, three or
     * more match the start of a name; no "results" when nothing matches.
     */
    private static JSONObject geocode(Map<String, String> q) throws IOException, JSONException {
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray results = new JSONArray();
        for (String[] p : places()) {
            if (!category(p).equals("place")) continue;
            String candidate = p[0].toLowerCase(Locale.ROOT);
            boolean match = name.length() >= 3 ? candidate.startsWith(name)
                    : name.length() == 2 && candidate.equals(name);
            if (match && results.length() < count) {
                results.put(new JSONObject().put("name", p[0]).put("admin1", p[1]).put("country", p[2])
                        .put("latitude", Double.parseDouble(p[3])).put("longitude", Double.parseDouble(p[4])));
            }
        }
        JSONObject reply = new JSONObject().put("generationtime_ms", 0.2);
        return results.length() > 0 ? reply.put("results", results) : reply;
    }

    /** As Nominatim's free-text search: every word of the query in the name, region or country. */
    private static JSONArray nominatim(Map<String, String> q) throws IOException, JSONException {
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JSONArray results = new JSONArray();
        for (String[] p : places()) {
            String text = (p[0] + " " + p[1] + " " + p[2]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= !w.isEmpty() && text.contains(w);
            if (all && results.length() < limit) {
                results.put(new JSONObject().put("category", category(p)).put("name", p[0])
                        .put("address", new JSONObject().put("city", p[0]).put("state", p[1]).put("country", p[2]))
                        .put("lat", p[3]).put("lon", p[4]));
            }
        }
        return results;
    }

    /** Nominatim's kind of row: a place, or the boundary of one. */
    private static String category(String[] p) {
        return p.length > 6 && !p[6].isEmpty() ? p[6] : "place";
    }

    /**
     * The current weather from latitude, longitude and time: a temperature from latitude, season
     * and local hour, day while the sun is up, and a sky that changes from hour to hour.
     */
    private static JSONObject forecast(Map<String, String> q) throws JSONException {
        double lat = Double.parseDouble(q.get("latitude"));
        double lon = Double.parseDouble(q.get("longitude"));
        ZonedDateTime now = Instant.now().atZone(ZoneOffset.UTC);
        double day = now.getDayOfYear();
        double solarHour = ((now.getHour() + now.getMinute() / 60.0 + lon / 15) % 24 + 24) % 24;
        // Summer peaks late July in the north and late January in the south.
        double season = Math.cos(2 * Math.PI * (day - 200) / 365) * Math.signum(lat) * Math.min(1, Math.abs(lat) / 45);
        double celsius = 28 - 0.45 * Math.abs(lat) + 12 * season - 4 * Math.cos(2 * Math.PI * (solarHour - 3) / 24);
        double declination = 23.44 * Math.sin(2 * Math.PI * (day - 81) / 365);
        double elevation = Math.toDegrees(Math.asin(
                Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(declination))
                        + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(declination))
                        * Math.cos(Math.toRadians(15 * (solarHour - 12)))));
        int[] skies = {0, 1, 2, 3, 3, 61, 45, 2};
        int sky = skies[Math.floorMod((int) (lat * 7 + lon * 3) + (int) (now.toEpochSecond() / 3600), skies.length)];
        if (sky == 61 && celsius < 1) sky = 71;
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        double temperature = fahrenheit ? celsius * 9 / 5 + 32 : celsius;
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("current", new JSONObject()
                .put("time", now.toString()).put("temperature_2m", Math.round(temperature * 10) / 10.0)
                .put("weather_code", sky).put("is_day", elevation > 0 ? 1 : 0));
    }
}
