/*
 * Draws a launcher-style tile as a custom View: a gradient disk with the app icon clipped inside
 * it, a focus ring or thin edge, a hat bitmap over the upper right, and an ellipsized label
 * beneath. All geometry is fixed at construction from the density factor. As a result, onMeasure
 * reports a constant size and onDraw only reads the prepared paints, path and rectangles. A focus
 * change animates the scale around the circle's centre and switches the dimming, the ring and the
 * label colour.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

/**
 * App item: a circular app icon with a static Santa hat and the app label
 * beneath the circle.
 */
public class AppTile extends View {

    /**
     * Density multiplier applied to every dp-like offset in onDraw.
     */
    private final float unit;
    private final float tileW;
    private final float diameter;      // circular icon diameter
    private final float labelH;        // room reserved for the label below
    private final Drawable icon;       // may be an AdaptiveIconDrawable
    /**
     * When true, the icon is drawn as a 16:9 banner filling the circle's height instead of a
     * square.
     */
    private final boolean iconIsBanner;
    private final TextPaint labelPaint;
    private final String shownLabel;
    private final Paint disk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Paint hatPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF hatDst = new RectF();
    private final float hatX, hatY;

    /**
     * Decoded once and shared by every tile. If decoding yields null, onDraw skips the hat.
     */
    private static Bitmap hatImage;
    /**
     * Scale while focused. The pivot set in the constructor keeps the circle's centre in place as
     * it grows.
     */
    private static final float FOCUS_SCALE = 1.12f;

    public AppTile(Context context, float density, Typeface font,
                   String label, Drawable icon, boolean iconIsBanner) {
        super(context);
        this.unit = density;
        this.icon = icon;
        this.iconIsBanner = iconIsBanner;
        this.diameter = 136f * density;
        this.tileW = 176f * density;
        this.labelH = 58f * density;
        float w = tileW;

        disk.setShader(new LinearGradient(0, 0, 0, diameter,
                0xFF232833, 0xFF0D0F13, Shader.TileMode.CLAMP));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4.5f * density);
        ring.setColor(0xFFF5AA1F);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1.5f * density);
        edge.setColor(0x40FFFFFF);
        dim.setColor(0x38000000);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        labelPaint.setTypeface(font);
        labelPaint.setTextSize(21f * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setShadowLayer(6f * density, 0, 2f * density, 0xCC000000);
        // The label is truncated once here to the tile width plus 20 units (196 px at density 1),
        // so a new label needs a new tile.
        shownLabel = TextUtils.ellipsize(
                label, labelPaint, w + 20f * density, TextUtils.TruncateAt.END)
                .toString();

        // At density 1 the clip circle has centre (88, 68) and radius 68.
        clip.addCircle(w / 2f, diameter / 2f, diameter / 2f, Path.Direction.CW);

        // Hat sits over the upper right of the circle, mostly on it and slightly angled.
        float r = diameter / 2f;
        // With y pointing down, -50 degrees points up and right. At density 1 the anchor lands at
        // about (133.0, 14.3), just outside the rim.
        double angle = Math.toRadians(-50);
        hatX = w / 2f + (float) Math.cos(angle) * r * 1.03f;
        hatY = diameter / 2f + (float) Math.sin(angle) * r * 1.03f;
        if (hatImage == null) {
            hatImage = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.santa_hat);
        }
        // hatDst is relative to the anchor and is a square of side box. At density 1, box is 61.2,
        // so the rectangle spans x -27.6..33.6 and y -48.0..13.2. The anchor therefore sits about
        // 45% across and 79% down the bitmap, which is stretched to fit.
        float box = r * 0.90f;
        hatDst.set(-0.451f * box, -0.785f * box, 0.549f * box, 0.215f * box);

        // Pivoting on the circle's centre rather than the view's centre makes the circle grow in
        // place while the label shifts outward.
        setPivotX(w / 2f);
        setPivotY(diameter / 2f);
        setFocusable(true);
        setClickable(true);
        setContentDescription(label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; at density 1 the tile is always 176 x 194 px.
        setMeasuredDimension((int) Math.ceil(tileW), (int) Math.ceil(diameter + labelH));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        float s = gainFocus ? FOCUS_SCALE : 1f;
        // The animator starts from the current scale, so quick focus changes reverse smoothly.
        // invalidate is still needed because the ring, dim and label colour depend on focus.
        animate().scaleX(s).scaleY(s).setDuration(150).start();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean f = isFocused();
        float w = tileW;
        float h = diameter;
        float cx = w / 2f, cy = h / 2f, r = diameter / 2f;

        // The disk is drawn unclipped beneath the icon, so transparent icon areas show the
        // gradient.
        canvas.drawCircle(cx, cy, r, disk);
        canvas.save();
        canvas.clipPath(clip);
        if (icon != null) drawIcon(canvas, cx, cy);
        // The dim overlay is drawn inside the clip, so it darkens only the circle and never the
        // hat or label.
        if (!f) canvas.drawCircle(cx, cy, r, dim);
        canvas.restore();

        // The ring is stroked at r+3 units, so its 4.5-unit width sits mostly outside the disk.
        // The unfocused edge is inset by half its 1.5 stroke to stay on the disk.
        if (f) {
            canvas.drawCircle(cx, cy, r + 3f * unit, ring);
        } else {
            canvas.drawCircle(cx, cy, r - 0.75f * unit, edge);
        }

        if (hatImage != null) {
            canvas.save();
            canvas.translate(hatX, hatY);
            // Rotation happens after translation, so the hat tilts 35 degrees clockwise about the
            // anchor point.
            canvas.rotate(35f);
            canvas.drawBitmap(hatImage, null, hatDst, hatPaint);
            canvas.restore();
        }

        labelPaint.setColor(f ? 0xFFF5F5F7 : 0xFFB4BAC4);
        // The baseline sits 38 units below the circle, inside the 58 units reserved for the label.
        canvas.drawText(shownLabel, cx, h + 38f * unit, labelPaint);
    }

    private void drawIcon(Canvas canvas, float cx, float cy) {
        // Adaptive layers are drawn at 1.5 times the diameter (a 204 px square at density 1), and
        // the clip crops the outer bleed. The background layer is drawn before the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
            int half = Math.round(diameter * 0.75f);
            Drawable bg = adaptive.getBackground();
            Drawable fg = adaptive.getForeground();
            if (bg != null) {
                bg.setBounds(Math.round(cx) - half, Math.round(cy) - half,
                        Math.round(cx) + half, Math.round(cy) + half);
                bg.draw(canvas);
            }
            if (fg != null) {
                fg.setBounds(Math.round(cx) - half, Math.round(cy) - half,
                        Math.round(cx) + half, Math.round(cy) + half);
                fg.draw(canvas);
            }
            return;
        }
        if (iconIsBanner) {
            // The banner is 16/9 of the diameter wide (241.8 px at density 1) and spans the
            // circle's height, so the clip trims its sides.
            float w = diameter * 16f / 9f;
            icon.setBounds(Math.round(cx - w / 2f), 0, Math.round(cx + w / 2f), Math.round(diameter));
            icon.draw(canvas);
        } else {
            // A plain icon fills the circle's bounding square, so its corners are clipped away.
            int half = Math.round(diameter / 2f);
            icon.setBounds(Math.round(cx) - half, Math.round(cy) - half,
                    Math.round(cx) + half, Math.round(cy) + half);
            icon.draw(canvas);
        }
    }
}
