/*
 * Tests WeatherPlace's name search and its automatic place detection against the test web
 * services' place data. Search results are turned into "name, detail" strings. The ensure tests
 * set a place in AppSettings and check when detection runs again and what it writes.
 */
package com.telritor.christmascountdown;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Place search and detection against the web stand-in's places. */
public class WeatherPlaceTest extends TvTest {

    private static List<String> labels(List<WeatherPlace.Place> places) {
        List<String> labels = new ArrayList<>();
        // Shows each place as name and detail, the same form the place-choice list shows.
        for (WeatherPlace.Place p : places) labels.add(p.name + ", " + p.detail);
        return labels;
    }

    @Test public void nominatimFindsWhatTheGeocoderMisses() {
        // A country-qualified query returns exactly one result.
        assertEquals(List.of("Paris, Île-de-France, France"), labels(WeatherPlace.search("Paris, France")));
    }

    @Test public void nominatimRowsAreDeduplicatedAndCappedAtFive() {
        // Results that repeat are dropped and the list stops at five entries.
        assertEquals(List.of("Paris, Texas, United States", "Springfield, Illinois, United States",
                "Springfield, Missouri, United States", "Springfield, Massachusetts, United States",
                "New York, New York, United States"), labels(WeatherPlace.search("united states")));
    }

    @Test public void ensureKeepsAPickedPlace() {
        AppSettings settings = AppSettings.get(app);
        // The last argument false marks the place as picked, so ensure does not replace it.
        settings.setPlace("Oslo", 59.9127, 10.7461, false);
        WeatherPlace.ensure(settings);
        assertEquals("Oslo", settings.placeName());
    }

    @Test public void ensureChecksADetectedPlaceAgainAfterADay() {
        AppSettings settings = AppSettings.get(app);
        // A detected place that was just stored is kept by ensure.
        settings.setPlace("Elsewhere", 1, 2, true);
        WeatherPlace.ensure(settings);
        assertEquals("Elsewhere", settings.placeName());
        // Moving the check time 25 hours back, past one day, makes the next ensure detect again,
        // giving Rovaniemi and its latitude.
        app.getSharedPreferences("home", 0).edit()
                .putLong(AppSettings.PLACE_CHECKED, System.currentTimeMillis() - 25 * 3600_000L).apply();
        WeatherPlace.ensure(settings);
        assertEquals("Rovaniemi", settings.placeName());
        assertEquals(66.5039, settings.lat(), 1e-4);
    }

    @Test public void ensureWritesNothingWhenDetectionFails() throws Exception {
        AppSettings settings = AppSettings.get(app);
        settings.setPlace("Elsewhere", 1, 2, true);
        settings.usePlaceAuto();
        File noPlaces = File.createTempFile("places", ".txt");
        // An empty places file, given through the stubs.places property, makes detection fail; the
        // property is cleared even if ensure throws.
        System.setProperty("stubs.places", noPlaces.getPath());
        try {
            WeatherPlace.ensure(settings);
        } finally {
            System.clearProperty("stubs.places");
        }
        // After the failure, the old name stays and placeChecked is still 0.
        assertEquals("Elsewhere", settings.placeName());
        assertEquals(0, settings.placeChecked());
    }
}
