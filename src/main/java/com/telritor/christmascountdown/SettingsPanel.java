package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

/**
 * The settings: a box of rows over the dimmed home, drawn on the 1920x1080 design frame. Up and
 * down move, OK acts; Back is the activity's.
 */
public class SettingsPanel extends View {

    interface Host {
        void closeSettings();
        void openAccessibilitySettings();
        void openScreensaverSettings();
        void pickPlace();
    }

    private static final String[] SWITCHES = {AppSettings.CHIME, AppSettings.FAHRENHEIT,
            AppSettings.CLOCK_24, AppSettings.REDUCED, AppSettings.BRANDING};
    private static final String[] NAMES = {"Chime", "Temperature in \u00B0F", "24-hour clock",
            "Reduced motion", "Branding", "Weather location", "HOME button", "Screen saver", "Done"};
    private static final int PLACE = 5, HOME = 6, SCREENSAVER = 7, DONE = 8;
    private static final float BOX_W = 900f, ROW_H = 64f, TOP = 130f;

    private final Host host;
    private final AppSettings settings;
    private final Paint dim = new Paint();
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selection = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title, hint, name, value;
    private final RectF rect = new RectF();
    private int selected;
    private boolean firstRun;

    public SettingsPanel(Context context, Host host, Typeface semibold, Typeface heavy) {
        super(context);
        this.host = host;
        settings = AppSettings.get(context);
        dim.setColor(0xB0000000);
        box.setColor(0xF0141A24);
        selection.setColor(0xFFF5AA1F);
        title = text(heavy, 44f, 0xFFF5F5F7, Paint.Align.LEFT);
        hint = text(semibold, 24f, 0xFFB4BAC4, Paint.Align.LEFT);
        name = text(semibold, 28f, 0xFFF5F5F7, Paint.Align.LEFT);
        value = text(semibold, 26f, 0xFFB4BAC4, Paint.Align.RIGHT);
        setFocusable(true);
    }

    void show(boolean firstRun) {
        this.firstRun = firstRun;
        selected = 0;
        setVisibility(VISIBLE);
        requestFocus();
        refresh();
    }

    void hide() {
        setVisibility(GONE);
    }

    boolean showing() {
        return getVisibility() == VISIBLE;
    }

    /** Shows values changed outside the panel. */
    void refresh() {
        setContentDescription(NAMES[selected] + ": " + valueText(selected));
        invalidate();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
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
                return super.onKeyDown(keyCode, event);
        }
        if (showing()) refresh();
        return true;
    }

    private void act() {
        switch (selected) {
            case PLACE: host.pickPlace(); break;
            case HOME: host.openAccessibilitySettings(); break;
            case SCREENSAVER: host.openScreensaverSettings(); break;
            case DONE: host.closeSettings(); break;
            default: settings.set(SWITCHES[selected], !switchOn(selected)); break;
        }
    }

    private boolean switchOn(int row) {
        switch (row) {
            case 0: return settings.chime();
            case 1: return settings.fahrenheit();
            case 2: return settings.clock24();
            case 3: return settings.reducedMotion();
            default: return settings.branding();
        }
    }

    private String valueText(int row) {
        switch (row) {
            case PLACE:
                String place = settings.placeName();
                if (!settings.placeAuto()) return place;
                return place.isEmpty() ? "Automatic" : place + " (automatic)";
            case HOME: return "Turn on in Accessibility \u203a";
            case SCREENSAVER: return "Open \u203a";
            case DONE: return "";
            default: return switchOn(row) ? "On" : "Off";
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float scale = Math.min(getWidth() / SceneView.W, getHeight() / SceneView.H);
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
        canvas.save();
        canvas.translate((getWidth() - SceneView.W * scale) / 2f, (getHeight() - SceneView.H * scale) / 2f);
        canvas.scale(scale, scale);

        float left = (SceneView.W - BOX_W) / 2f;
        rect.set(left, TOP, left + BOX_W, TOP + 170f + NAMES.length * ROW_H);
        canvas.drawRoundRect(rect, 28f, 28f, box);
        canvas.drawText("Settings", left + 48f, TOP + 70f, title);
        canvas.drawText(firstRun ? "Welcome! Set up your Christmas home, then choose Done."
                : "Up and down to choose, OK to change.", left + 48f, TOP + 114f, hint);
        for (int i = 0; i < NAMES.length; i++) {
            float top = TOP + 150f + i * ROW_H;
            if (i == selected) {
                rect.set(left + 24f, top, left + BOX_W - 24f, top + ROW_H - 6f);
                canvas.drawRoundRect(rect, 16f, 16f, selection);
            }
            int ink = i == selected ? 0xFF14181F : 0xFFF5F5F7;
            name.setColor(ink);
            value.setColor(i == selected ? 0xFF14181F : 0xFFB4BAC4);
            canvas.drawText(NAMES[i], left + 48f, top + 40f, name);
            canvas.drawText(valueText(i), left + BOX_W - 48f, top + 40f, value);
        }
        canvas.restore();
    }

    static Paint text(Typeface face, float size, int color, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(face);
        p.setTextSize(size);
        p.setColor(color);
        p.setTextAlign(align);
        return p;
    }
}
