/*
 * Draws a filled disc sized to the shorter side of its bounds and centred in them, then the logo
 * bitmap, decoded once in the constructor, scaled into a square in the middle. setAlpha fades both
 * the disc and the bitmap, while a colour filter tints only the bitmap.
 */
package com.telritor.christmascountdown;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The settings tile's icon: the TelriTor mark on a solid disc, drawn in code. */
final class TelriTorIcon extends Drawable {

    private static final int SIZE = 272;

    private final Bitmap mark;
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();

    TelriTorIcon(Resources res) {
        // decodeResource may return null; draw then shows only the disc.
        mark = BitmapFactory.decodeResource(res, R.drawable.logo_telritor);
        disc.setColor(0xFF1E3A2A);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, disc);
        if (mark == null) return;
        // The mark fills the middle 56% of the disc.
        float half = r * 0.56f;
        // The square's half-side is 0.56 of the radius. For example, 272 px bounds give r = 136
        // and a half-side of about 76, so the square is about 152 px wide.
        dst.set(b.exactCenterX() - half, b.exactCenterY() - half,
                b.exactCenterX() + half, b.exactCenterY() + half);
        // A null source rectangle draws the whole bitmap, stretched to dst.
        canvas.drawBitmap(mark, null, dst, bitmap);
    }

    /**
     * Layouts that ask for a size get 272 px square.
     */
    @Override public int getIntrinsicWidth() { return SIZE; }
    @Override public int getIntrinsicHeight() { return SIZE; }

    @Override public void setAlpha(int alpha) {
        disc.setAlpha(alpha);
        bitmap.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) { bitmap.setColorFilter(filter); }

    /**
     * Translucent, because everything outside the disc is left transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
