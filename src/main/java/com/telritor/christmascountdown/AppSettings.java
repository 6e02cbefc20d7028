/*
 * Wraps one private SharedPreferences file in a process-wide singleton, so every caller reads and
 * writes the same store. Boolean toggles are read through getters that each carry their own
 * default, and are written through set or setSetupDone. The place is stored as a name plus
 * coordinates encoded as raw long bits, along with the time it was set. Writes use apply, so they
 * reach disk asynchronously, and registered listeners hear about every key change.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

/** Shared app settings kept in one preferences file. */
final class AppSettings {

    /**
     * These keys are visible to the package: set(key, value) takes any of them, and change
     * listeners receive these same strings.
     */
    static final String CHIME = "chime", FAHRENHEIT = "fahrenheit", CLOCK_24 = "clock24",
            REDUCED = "reducedMotion", BRANDING = "branding", SETUP_DONE = "setupDone",
            PLACE = "place", LAT = "lat", LON = "lon", PLACE_AUTO = "placeAuto",
            PLACE_CHECKED = "placeChecked";
    private static final String PREFS = "home";

    private static AppSettings instance;

    /**
     * The instance is created lazily under the class lock. It keeps the application context rather
     * than the caller's, so it does not pin an activity.
     */
    static synchronized AppSettings get(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    private final SharedPreferences prefs;
    private final boolean defaultClock24;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The system 24-hour preference is captured once, here. Later system changes are not seen
        // while no CLOCK_24 value is stored.
        defaultClock24 = DateFormat.is24HourFormat(context);
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference and pass
     * the same instance to unlisten.
     */
    void listen(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    void unlisten(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    boolean setupDone() {
        return prefs.getBoolean(SETUP_DONE, false);
    }

    void setSetupDone() {
        prefs.edit().putBoolean(SETUP_DONE, true).apply();
    }

    boolean chime() {
        return prefs.getBoolean(CHIME, true);
    }

    boolean fahrenheit() {
        return prefs.getBoolean(FAHRENHEIT, false);
    }

    boolean clock24() {
        return prefs.getBoolean(CLOCK_24, defaultClock24);
    }

    boolean reducedMotion() {
        return prefs.getBoolean(REDUCED, false);
    }

    boolean branding() {
        return prefs.getBoolean(BRANDING, true);
    }

    void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    boolean hasPlace() {
        // A stored LAT alone marks a known place, because setPlace writes all place keys together.
        return prefs.contains(LAT);
    }

    String placeName() {
        return prefs.getString(PLACE, "");
    }

    double lat() {
        // Doubles travel as raw long bits because SharedPreferences has no double type. With no
        // value stored, the bits are 0 and decode to 0.0.
        return Double.longBitsToDouble(prefs.getLong(LAT, 0));
    }

    double lon() {
        return Double.longBitsToDouble(prefs.getLong(LON, 0));
    }

    boolean placeAuto() {
        return prefs.getBoolean(PLACE_AUTO, true);
    }

    long placeChecked() {
        return prefs.getLong(PLACE_CHECKED, 0);
    }

    /**
     * One editor writes name, coordinates, mode and timestamp together, so they stay consistent.
     * PLACE_CHECKED is wall-clock milliseconds.
     */
    void setPlace(String name, double lat, double lon, boolean auto) {
        prefs.edit()
                .putString(PLACE, name)
                .putLong(LAT, Double.doubleToRawLongBits(lat))
                .putLong(LON, Double.doubleToRawLongBits(lon))
                .putBoolean(PLACE_AUTO, auto)
                .putLong(PLACE_CHECKED, System.currentTimeMillis())
                .apply();
    }

    void usePlaceAuto() {
        // Keeps the stored place but zeroes the checked time, so placeChecked reads as never
        // checked.
        prefs.edit().putBoolean(PLACE_AUTO, true).putLong(PLACE_CHECKED, 0).apply();
    }

}
