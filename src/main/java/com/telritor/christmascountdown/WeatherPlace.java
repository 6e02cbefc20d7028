/*
 * Resolves the coordinates that live weather is fetched for, either by IP geolocation through
 * get.geojs.io or by a name search against Open-Meteo's geocoder with Nominatim as the fallback.
 * ensure reads and writes the location held in AppSettings and calls detect only when the place is
 * automatic or missing. Both lookups go through the shared get helper, which turns any non-200
 * reply into an exception. The callers catch those failures and return null or a list that may be
 * empty or partial.
 */
package com.telritor.christmascountdown;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work out where the live weather should come from: an automatic location
 * detection, stored in the settings, or a place search by name.
 *
 * Detection geolocates the network's IP address (get.geojs.io). Detected
 * locations are re-checked at most once a day; a location the user picked is
 * never touched.
 */
final class WeatherPlace {

    /** A searchable place: a display name plus a readable "where it is" line. */
    static final class Place {
        final String name;
        /**
         * The secondary line under the name: a country for detected places, and "state or region,
         * country" for search results.
         */
        final String detail;
        final double lat;
        final double lon;

        Place(String name, String detail, double lat, double lon) {
            this.name = name;
            this.detail = detail;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long RECHECK_MS = 24L * 60 * 60 * 1000;
    private static final String USER_AGENT =
            "ChristmasCountdown/9.1 (Android TV app)";

    private WeatherPlace() {
    }

    /** Re-detect the location, if it is set to be automatic and is due for a check. */
    static void ensure(AppSettings settings) {
        // A place the user picked is left alone, but a manual flag with no stored place still
        // falls through to detection.
        if (!settings.placeAuto() && settings.hasPlace()) return;
        // Both a set place and a recent check are needed to skip. A stored place checked 3 hours
        // ago returns here, while one checked 25 hours ago is detected again.
        if (settings.hasPlace()
                && System.currentTimeMillis() - settings.placeChecked() < RECHECK_MS) return;

        Place found = detect();
        // When detection fails, nothing is written, so the stored place and its check time stay as
        // they were.
        if (found != null) {
            settings.setPlace(found.name, found.lat, found.lon, true);
        }
    }

    /** Where this network appears to be, or null if the IP lookup failed. */
    static Place detect() {
        try {
            JSONObject json = new JSONObject(
                    get("https://get.geojs.io/v1/ip/geo.json"));

            String city = json.optString("city", "");
            // The name falls back from city to region to country, and ends as an empty string if
            // all three are missing.
            String name = city.isEmpty()
                    ? json.optString("region", json.optString("country", ""))
                    : city;

            // Coordinates are read as strings and parsed, so a missing or non-numeric value
            // throws, and the catch below turns that into null.
            double lat = Double.parseDouble(json.getString("latitude"));
            double lon = Double.parseDouble(json.getString("longitude"));
            return new Place(name, json.optString("country", ""), lat, lon);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Look up places by name. Open-Meteo's geocoder is tried first;
     * OpenStreetMap (Nominatim) is the fallback when it finds nothing.
     */
    static List<Place> search(String query) {
        List<Place> found = searchOpenMeteo(query);
        // An empty list stands for both "no matches" and "request failed", so the fallback runs in
        // either case. A partial Open-Meteo list does not trigger it.
        if (found.isEmpty()) found = searchOpenStreetMap(query);
        return found;
    }

    private static List<Place> searchOpenMeteo(String query) {
        List<Place> places = new ArrayList<>();
        try {
            // count=5 caps Open-Meteo at five results, the same cap the Nominatim loop applies
            // itself.
            String url = "https://geocoding-api.open-meteo.com/v1/search"
                    + "?count=5&language=en&name="
                    + URLEncoder.encode(query.trim(), "UTF-8");

            JSONObject json = new JSONObject(get(url));
            JSONArray results = json.optJSONArray("results");
            // When nothing matches, the reply has no "results" array, so an empty list is
            // returned.
            if (results == null) return places;

            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                String region = join(item.optString("admin1", ""),
                        item.optString("country", ""));
                places.add(new Place(item.getString("name"), region,
                        item.getDouble("latitude"), item.getDouble("longitude")));
            }
        } catch (Exception ignored) {
            // Fall through to an empty list; the caller tries the fallback.
        }
        return places;
    }

    private static List<Place> searchOpenStreetMap(String query) {
        List<Place> places = new ArrayList<>();
        try {
            String url = "https://nominatim.openstreetmap.org/search"
                    + "?format=jsonv2&limit=8&addressdetails=1&accept-language=en&q="
                    + URLEncoder.encode(query.trim(), "UTF-8");

            // Nominatim is the only call sent with the User-Agent header. Eight rows are requested
            // because filtering and de-duplication below can drop some of them.
            JSONArray results = new JSONArray(get(url, USER_AGENT));
            List<String> seen = new ArrayList<>();

            // The loop stops once five places are kept, even if more rows remain.
            for (int i = 0; i < results.length() && places.size() < 5; i++) {
                JSONObject item = results.getJSONObject(i);
                // jsonv2 replies use "category". "class" is read when that key is absent, and only
                // settlements and administrative boundaries are kept.
                String kind = item.optString("category", item.optString("class", ""));
                if (!kind.equals("place") && !kind.equals("boundary")) continue;

                JSONObject address = item.optJSONObject("address");
                String name = item.optString("name", "");
                if (address != null) {
                    // The first non-empty key in this order becomes the name, so a "town" beats a
                    // "village". The item's own name is used only when none of these keys is set.
                    for (String key : new String[]{"city", "town", "village",
                            "municipality", "suburb"}) {
                        if (!address.optString(key, "").isEmpty()) {
                            name = address.optString(key);
                            break;
                        }
                    }
                }
                String region = address == null ? "" : join(
                        address.optString("state", ""),
                        address.optString("country", ""));

                // Rows whose name and region are both equal count as duplicates, e.g. a city and
                // its boundary, which both yield "Lyon|Auvergne-Rhône-Alpes, France".
                if (name.isEmpty() || seen.contains(name + "|" + region)) continue;
                seen.add(name + "|" + region);
                places.add(new Place(name, region,
                        Double.parseDouble(item.getString("lat")),
                        Double.parseDouble(item.getString("lon"))));
            }
        } catch (Exception ignored) {
            // Return whatever was collected so far.
        }
        return places;
    }

    /**
     * Joins two parts with a comma and skips the empty ones: ("Texas", "United States") gives
     * "Texas, United States", and ("", "France") gives "France".
     */
    private static String join(String first, String second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + ", " + second;
    }

    static String get(String url) throws Exception {
        return get(url, null);
    }

    private static String get(String url, String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            // Both timeouts are 8 s, so one request can block for a good while. Callers should run
            // it off the UI thread.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with none. That is harmless for
            // the JSON parsed here.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return body.toString();
        } finally {
            // Runs on success and on the non-200 throw alike, so the connection is always
            // released.
            conn.disconnect();
        }
    }
}
