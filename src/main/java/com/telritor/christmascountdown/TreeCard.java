/*
 * Shows the TreeLink state as a focusable card. While attached it listens to the link, and on each
 * change it rebuilds its content description and redraws. Drawing uses the card's own 336x420
 * units, multiplied by scale. Focus adds an amber ring and an OK hint, and a click asks the host
 * to open the tree panel. The static statusText and effectName are shared with TreePanel.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.List;

/**
 * The tree's card on the home: its state at a glance, 336x420 of the design frame. OK opens the
 * tree panel.
 */
public class TreeCard extends View implements TreeLink.Listener {

    interface Host { void openTreePanel(); }

    private final TreeLink link;
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint swatch = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title, line, big;
    private final RectF rect = new RectF();
    /**
     * Maps the card's 336x420 units to pixels; setScale can change it after construction.
     */
    private float scale;

    public TreeCard(Context context, Host host, float scale, Typeface semibold, Typeface heavy) {
        super(context);
        this.scale = scale;
        link = TreeLink.get(context);
        card.setColor(0xE6141A24);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4.5f);
        ring.setColor(SceneView.AMBER);
        title = SceneView.text(heavy, 34f, SceneView.WHITE, 0f, Paint.Align.LEFT);
        big = SceneView.text(semibold, 28f, SceneView.WHITE, 0f, Paint.Align.LEFT);
        line = SceneView.text(semibold, 22f, 0xFFB4BAC4, 0f, Paint.Align.LEFT);
        setFocusable(true);
        setClickable(true);
        // Because the view is clickable, OK on the focused card is delivered as a click.
        setOnClickListener(v -> host.openTreePanel());
    }

    void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    /** The link's state in words. */
    static String statusText(TreeLink link) {
        switch (link.status()) {
            case TreeLink.NO_DEVICE: return "No tree";
            case TreeLink.NEEDS_PERMISSION: return "Needs USB permission";
            case TreeLink.CONNECTING: return "Connecting\u2026";
            case TreeLink.CONNECTED: return "Connected";
            case TreeLink.NOT_ANSWERING: return "Not answering";
            default:
                // Any status not listed above falls here. The link's problem text is appended when
                // it is not empty.
                String problem = link.problem();
                return problem.isEmpty() ? "USB error" : "USB error: " + problem;
        }
    }

    /** The name of the effect the tree plays, or "" before the list has come. */
    static String effectName(TreeLink link) {
        List<TreeLink.Effect> effects = link.effects();
        int fx = link.effect();
        // A negative or out-of-range index, as before the effect list arrives, gives "".
        return fx >= 0 && fx < effects.size() ? effects.get(fx).name : "";
    }

    @Override public void onTreeChanged() {
        String text = "Light tree: " + statusText(link);
        if (link.status() == TreeLink.CONNECTED) {
            // For example, "Light tree: Connected, on, " followed by the effect name, or "Light
            // tree: Connected, off". Other statuses add nothing.
            text += link.isOn() ? ", on, " + effectName(link) : ", off";
        }
        setContentDescription(text);
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        link.addListener(this);
        // Called once at once, so the description and drawing are current without waiting for the
        // first change.
        onTreeChanged();
    }

    @Override protected void onDetachedFromWindow() {
        link.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previous) {
        super.onFocusChanged(gainFocus, direction, previous);
        // The ring and the hint depend on isFocused, so a focus change needs a redraw.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        // Inset 6 units inside 336x420, so the 4.5-unit ring stroke, which reaches 2.25 units
        // outward, is not clipped.
        rect.set(6f, 6f, 330f, 414f);
        canvas.drawRoundRect(rect, 28f, 28f, card);
        if (isFocused()) canvas.drawRoundRect(rect, 28f, 28f, ring);
        canvas.drawText("Light tree", 32f, 70f, title);
        canvas.drawText(statusText(link), 32f, 116f, line);
        // The on/off state, effect name and colour swatch appear only while the tree is connected.
        if (link.status() == TreeLink.CONNECTED) {
            canvas.drawText(link.isOn() ? "On" : "Off", 32f, 190f, big);
            canvas.drawText(effectName(link), 32f, 236f, big);
            swatch.setColor(link.color());
            canvas.drawCircle(70f, 320f, 38f, swatch);
        }
        // The hint line is blank when the card is not focused.
        canvas.drawText(isFocused() ? "OK to open" : "", 32f, 392f, line);
        canvas.restore();
    }
}
