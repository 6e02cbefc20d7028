/*
 * A horizontal strip that never scrolls on its own. Focus moves and key presses leave its position
 * alone, so scrolling happens only through explicit calls.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.HorizontalScrollView;

public class TileRow extends HorizontalScrollView {

    public TileRow(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setSmoothScrollingEnabled(true);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 keeps the row still when a child gains focus.
        return 0;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Returning false passes arrow keys on to normal focus handling.
        return false;
    }
}
