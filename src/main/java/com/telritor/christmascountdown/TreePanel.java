/*
 * A modal panel of tree controls drawn with RowsPanel.drawRows. The selection is held as a row id,
 * and the Colour row is hidden while the current effect ignores colour, so rows() is recomputed on
 * each key press and each draw. show tells the link the panel is open and listens to it; hide
 * undoes both. Left and right call change, which sends new values through link.set. OK acts the
 * same as right, except on Close. onDraw adds a live preview strip and a hint line, and schedules
 * its next frame every 40 ms while the panel is showing.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree's controls, full screen and modal on the design frame. Up and down move, left and right
 * change, OK acts; Back is the activity's. Every change goes out through TreeLink.set.
 */
public class TreePanel extends RowsPanel implements TreeLink.Listener {

    interface Host {
        String tvHomeLabel();
        void closeTreePanel();
        void toggleTvSound();
    }

    /**
     * Row ids index NAMES. selected holds an id rather than a position, because Colour may be
     * missing from the visible rows.
     */
    private static final int POWER = 0, EFFECT = 1, BRIGHTNESS = 2, SPEED = 3, COLOR = 4,
            AUTO = 5, SOUND = 6, CLOSE = 7;
    private static final String[] NAMES = {"Power", "Effect", "Brightness", "Speed", "Colour",
            "Auto change", "TV sound", "Close"};
    /**
     * Each press moves brightness or speed by 16 on the 0 to 255 scale, about 6%; sixteen presses
     * from 0 reach 255 after clamping.
     */
    private static final int STEP = 16;
    /**
     * RGB without alpha, compared with the link's colour masked to 24 bits. COLOR_NAMES follows
     * the same order.
     */
    private static final int[] COLORS = {0xFFA040, 0xFF2020, 0x18C040, 0x2F63FF, 0xFFFFFF, 0xFF3CD2};
    private static final String[] COLOR_NAMES = {"Warm", "Red", "Green", "Blue", "White", "Pink"};
    /** Seconds between effects when auto change is on; 0 is off. */
    private static final int[] CYCLES = {0, 10, 30, 60, 300};
    /**
     * Number of bulbs in the preview strip.
     */
    private static final int LIGHTS = 24;
    private static final float BOX_W = 1100f;

    private final Host host;
    private final TreeLink link;
    private final Paint bulb = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Time base for the preview animation, in uptime milliseconds.
     */
    private final long started = SystemClock.uptimeMillis();
    private int selected;

    public TreePanel(Context context, Host host, Typeface semibold, Typeface heavy) {
        super(context, 0xC8000000, semibold, heavy);
        this.host = host;
        link = TreeLink.get(context);
    }

    void show() {
        selected = POWER;
        setVisibility(VISIBLE);
        link.setPanelOpen(true);
        link.addListener(this);
        // Sets the description and checks the selection straight away.
        onTreeChanged();
    }

    void hide() {
        setVisibility(GONE);
        link.setPanelOpen(false);
        link.removeListener(this);
    }

    boolean showing() {
        return getVisibility() == VISIBLE;
    }

    @Override public void onTreeChanged() {
        // The colour row goes while the effect ignores colour.
        if (!rows().contains(selected)) selected = EFFECT;
        setContentDescription(NAMES[selected] + ": " + valueText(selected));
        invalidate();
    }

    /** The rows on show, by id. */
    private List<Integer> rows() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            // Every row except Colour is always listed, so there are 7 or 8 entries.
            if (i != COLOR || link.effectUsesColor(link.effect())) rows.add(i);
        }
        return rows;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        List<Integer> rows = rows();
        // Up and down move by position in the visible rows and clamp at the ends, so a hidden
        // Colour row is skipped. For example, down from Speed (3) goes to Auto change (5).
        int at = rows.indexOf(selected);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: selected = rows.get(Math.max(0, at - 1)); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: selected = rows.get(Math.min(rows.size() - 1, at + 1)); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: change(-1); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: change(1); break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (selected == CLOSE) host.closeTreePanel();
                else change(1);
                break;
            // Unhandled keys, Back among them, go to the default View handling.
            default: return super.onKeyDown(keyCode, event);
        }
        // Runs after every handled key to recheck the selection, refresh the description and
        // redraw.
        onTreeChanged();
        return true;
    }

    private void change(int by) {
        switch (selected) {
            // Power toggles on any of left, right or OK.
            case POWER: link.set("on", link.isOn() ? 0 : 1); break;
            case EFFECT:
                int count = link.effects().size();
                // Effects wrap. With 10 effects, right at 9 gives 0 and left at 0 gives 9, and an
                // unknown effect of -1 counts as 0. Nothing is sent while the list is empty.
                if (count > 0) link.set("fx", Math.floorMod(Math.max(0, link.effect()) + by, count));
                break;
            // Clamped rather than wrapped, so 250 + 16 sends 255.
            case BRIGHTNESS: link.set("bri", clamp(link.brightness() + by * STEP)); break;
            case SPEED: link.set("spd", clamp(link.speed() + by * STEP)); break;
            // From a custom colour (index -1), right gives 0, Warm, and left gives floorMod(-2, 6)
            // = 4, White.
            case COLOR: link.set("c", COLORS[Math.floorMod(colorIndex() + by, COLORS.length)]); break;
            // Wraps, so right at 300 s gives 0, off.
            case AUTO: link.set("cyc", CYCLES[Math.floorMod(cycleIndex() + by, CYCLES.length)]); break;
            case SOUND: host.toggleTvSound(); break;
            default: break;
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** The preset the tree shows, or -1 for another colour, so the next step gives the first. */
    private int colorIndex() {
        for (int i = 0; i < COLORS.length; i++) if (COLORS[i] == (link.color() & 0xFFFFFF)) return i;
        return -1;
    }

    private int cycleIndex() {
        // Picks the first preset not below the current value, so 45 s maps to index 3 (60 s);
        // anything above 300 maps to the last preset.
        for (int i = 0; i < CYCLES.length; i++) if (CYCLES[i] >= link.autoChange()) return i;
        return CYCLES.length - 1;
    }

    private String valueText(int row) {
        switch (row) {
            case POWER: return link.isOn() ? "On" : "Off";
            case EFFECT: return "\u2039 " + TreeCard.effectName(link) + " \u203a";
            // Scales 0 to 255 to a percentage, for example 128 * 100 / 255 = 50.2, shown as 50%.
            case BRIGHTNESS: return Math.round(link.brightness() * 100 / 255f) + "%";
            case SPEED: return Math.round(link.speed() * 100 / 255f) + "%";
            case COLOR: int i = colorIndex(); return i < 0 ? "Custom" : COLOR_NAMES[i];
            case AUTO: return link.autoChange() > 0 ? "Every " + link.autoChange() + " s" : "Off";
            case SOUND:
                // Checked in order: sound disabled, the tree hearing the TV itself, the analyzer
                // running, then whether the current effect reacts to music.
                if (!link.soundEnabled()) return "Off";
                if (link.treeHearsTv()) return "On: the tree hears the TV";
                if (link.sound().running()) return "On: listening";
                return link.effectIsMusic(link.effect()) ? "On" : "On: for music effects";
            default: return "";
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        List<Integer> rows = rows();
        String[] names = new String[rows.size()], values = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = NAMES[rows.get(i)];
            values[i] = valueText(rows.get(i));
        }
        // The text column, 48 units in from the box's left edge, the same inset drawRows uses.
        float left = (SceneView.W - BOX_W) / 2f + 48f;
        // 160 units are reserved under the rows for the preview and the hint. The selection is
        // passed as its position among the visible rows, and y is the design y under the last row.
        float y = drawRows(canvas, BOX_W, 160f, "Light tree", TreeCard.statusText(link), names, values,
                rows.indexOf(selected));
        // The strip sits 40 units below the rows and spans the box less 48 units on each side.
        drawPreview(canvas, left, y + 40f, BOX_W - 96f);
        canvas.drawText("Back closes. The tree follows the TV's sound in " + host.tvHomeLabel()
                + " and other apps too.", left, y + 130f, hint);
        // Balances the save that drawRows left.
        canvas.restore();
        // Redrawn while shown, so the preview moves.
        if (showing()) postInvalidateDelayed(40);
    }

    /** The chosen effect on a strip of lights, fed the TV's sound while it runs. */
    private void drawPreview(Canvas canvas, float x, float y, float width) {
        int[] spectrum = link.sound().bands();
        int level = link.sound().level();
        // Rebuilt each frame, and treated as live audio exactly when bands() is not null, that is,
        // while the analyzer runs.
        EffectPreview preview = new EffectPreview(TreeCard.effectName(link), spectrum != null, link.color());
        float seconds = (SystemClock.uptimeMillis() - started) / 1000f;
        // Each bulb is centred in a slot of width / 24 with a radius of 0.32 slot. For example,
        // width 1004 gives a slot of about 41.8 and a radius of about 13.4.
        float gap = width / LIGHTS;
        for (int i = 0; i < LIGHTS; i++) {
            bulb.setColor(preview.light(i, LIGHTS, seconds, spectrum, level));
            canvas.drawCircle(x + gap * (i + 0.5f), y, gap * 0.32f, bulb);
        }
    }
}
