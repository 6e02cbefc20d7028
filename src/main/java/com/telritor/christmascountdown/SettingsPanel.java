/*
 * Shows the settings as rows drawn by RowsPanel.drawRows, with one selected row index that key
 * presses move and act on. show resets the selection to the first row and takes focus. onKeyDown
 * moves the index or acts on it, then refresh updates the accessibility description and redraws.
 * Switch rows flip an AppSettings value, and the other rows hand off to the Host. A preference
 * listener registered while the view is attached redraws the panel when settings change elsewhere,
 * but only while the panel is visible.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.KeyEvent;

/**
 * The settings: a box of rows over the dimmed home, drawn on the 1920x1080 design frame. Up and
 * down move, OK acts; Back is the activity's.
 */
public class SettingsPanel extends RowsPanel {

    interface Host {
        void closeSettings();
        void openAccessibilitySettings();
        void openScreensaverSettings();
        void pickPlace();
    }

    /**
     * Read by row index, so its order must match the first five NAMES and cases 0 to 4 of
     * switchOn; act reaches this array only for rows below PLACE.
     */
    private static final String[] SWITCHES = {AppSettings.CHIME, AppSettings.FAHRENHEIT,
            AppSettings.CLOCK_24, AppSettings.REDUCED, AppSettings.BRANDING};
    private static final String[] NAMES = {"Chime", "Temperature in \u00B0F", "24-hour clock",
            "Reduced motion", "Branding", "Weather location", "HOME button", "Screen saver", "Done"};
    /**
     * Row ids are indexes into NAMES. Every row before PLACE is an on/off switch.
     */
    private static final int PLACE = 5, HOME = 6, SCREENSAVER = 7, DONE = 8;
    private static final float BOX_W = 900f;

    private final Host host;
    private final AppSettings settings;
    /** A change made outside the panel, such as the detected place, shows while it is open. */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
            (preferences, key) -> { if (showing()) refresh(); };
    /**
     * Index into NAMES, kept within 0 to NAMES.length - 1 by onKeyDown.
     */
    private int selected;
    /**
     * Chooses the hint line under the heading in onDraw.
     */
    private boolean firstRun;

    public SettingsPanel(Context context, Host host, Typeface semibold, Typeface heavy) {
        super(context, 0xB0000000, semibold, heavy);
        this.host = host;
        settings = AppSettings.get(context);
    }

    void show(boolean firstRun) {
        this.firstRun = firstRun;
        // Each opening starts on the first row, whatever was chosen last time.
        selected = 0;
        setVisibility(VISIBLE);
        // Focus is needed so the D-pad keys reach onKeyDown.
        requestFocus();
        refresh();
    }

    void hide() {
        setVisibility(GONE);
    }

    boolean showing() {
        return getVisibility() == VISIBLE;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is only registered between attach and detach, and its showing() check skips
        // work while the panel is hidden.
        settings.listen(settingsListener);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        settings.unlisten(settingsListener);
    }

    /** Shows values changed outside the panel. */
    void refresh() {
        // Gives a screen reader the current row and its value, for example "Chime: On".
        setContentDescription(NAMES[selected] + ": " + valueText(selected));
        invalidate();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Movement stops at the ends and does not wrap: up on row 0 stays on 0, and down
                // on Done (8) stays on 8.
                selected = Math.max(0, selected - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selected = Math.min(NAMES.length - 1, selected + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                act();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The panel is modal: focus stays here.
                break;
            default:
                // Keys not handled here, Back among them, go to the default View handling so the
                // activity can take them.
                return super.onKeyDown(keyCode, event);
        }
        // act may have closed the panel through the host, so refresh runs only if it is still
        // visible.
        if (showing()) refresh();
        return true;
    }

    private void act() {
        switch (selected) {
            case PLACE: host.pickPlace(); break;
            case HOME: host.openAccessibilitySettings(); break;
            case SCREENSAVER: host.openScreensaverSettings(); break;
            case DONE: host.closeSettings(); break;
            // A switch row writes the opposite of its current value under its key; for example,
            // row 1 with Fahrenheit off writes true.
            default: settings.set(SWITCHES[selected], !switchOn(selected)); break;
        }
    }

    private boolean switchOn(int row) {
        switch (row) {
            case 0: return settings.chime();
            case 1: return settings.fahrenheit();
            case 2: return settings.clock24();
            case 3: return settings.reducedMotion();
            // Covers row 4, Branding. Rows past the switches never reach here.
            default: return settings.branding();
        }
    }

    private String valueText(int row) {
        switch (row) {
            case PLACE:
                String place = settings.placeName();
                // A manual place shows its name as stored. An automatic place with no name yet
                // shows "Automatic"; otherwise it shows the name followed by "(automatic)".
                if (!settings.placeAuto()) return place;
                return place.isEmpty() ? "Automatic" : place + " (automatic)";
            case HOME: return "Turn on in Accessibility \u203a";
            case SCREENSAVER: return "Open \u203a";
            case DONE: return "";
            default: return switchOn(row) ? "On" : "Off";
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        String[] values = new String[NAMES.length];
        for (int i = 0; i < values.length; i++) values[i] = valueText(i);
        // 30 design units under the last row form the box's bottom margin.
        drawRows(canvas, BOX_W, 30f, "Settings", firstRun
                ? "Welcome! Set up your Christmas home, then choose Done."
                : "Up and down to choose, OK to change.", NAMES, values, selected);
        // Balances the save that drawRows left on the canvas.
        canvas.restore();
    }
}
