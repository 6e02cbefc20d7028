package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** A box of rows over the dimmed home, one row selected, drawn on the 1920x1080 design frame. */
abstract class RowsPanel extends View {

    private static final float TOP = 110f, ROW_H = 62f;

    private final Paint dim = new Paint();
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selection = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title, name, value;
    final Paint hint;
    private final RectF rect = new RectF();

    RowsPanel(Context context, int dimColor, Typeface semibold, Typeface heavy) {
        super(context);
        dim.setColor(dimColor);
        box.setColor(0xF0141A24);
        selection.setColor(SceneView.AMBER);
        title = SceneView.text(heavy, 44f, SceneView.WHITE, 0f, Paint.Align.LEFT);
        hint = SceneView.text(semibold, 24f, 0xFFB4BAC4, 0f, Paint.Align.LEFT);
        name = SceneView.text(semibold, 28f, SceneView.WHITE, 0f, Paint.Align.LEFT);
        value = SceneView.text(semibold, 26f, 0xFFB4BAC4, 0f, Paint.Align.RIGHT);
        setFocusable(true);
    }

    /**
     * Dims the screen and draws the box, {@code width} design units wide with room for
     * {@code below} under the rows. The canvas is left on the design frame, for the caller to
     * draw there and restore; the answer is the design y under the last row.
     */
    float drawRows(Canvas canvas, float width, float below, String heading, String line,
                   String[] names, String[] values, int selected) {
        float scale = Math.min(getWidth() / SceneView.W, getHeight() / SceneView.H);
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
        canvas.save();
        canvas.translate((getWidth() - SceneView.W * scale) / 2f, (getHeight() - SceneView.H * scale) / 2f);
        canvas.scale(scale, scale);

        float left = (SceneView.W - width) / 2f;
        float bottom = TOP + 140f + names.length * ROW_H;
        rect.set(left, TOP, left + width, bottom + below);
        canvas.drawRoundRect(rect, 28f, 28f, box);
        canvas.drawText(heading, left + 48f, TOP + 70f, title);
        canvas.drawText(line, left + 48f, TOP + 112f, hint);
        for (int i = 0; i < names.length; i++) {
            float top = TOP + 140f + i * ROW_H;
            if (i == selected) {
                rect.set(left + 24f, top, left + width - 24f, top + ROW_H - 6f);
                canvas.drawRoundRect(rect, 16f, 16f, selection);
            }
            name.setColor(i == selected ? 0xFF14181F : SceneView.WHITE);
            value.setColor(i == selected ? 0xFF14181F : 0xFFB4BAC4);
            canvas.drawText(names[i], left + 48f, top + 40f, name);
            canvas.drawText(values[i], left + width - 48f, top + 40f, value);
        }
        return bottom;
    }
}
