package com.ls.iris.apps.recorder.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * A variant of {@link android.text.style.BulletSpan} that
 * measures gap width for specific font size, thus width is not constant. Hyphen is used as bullet.
 */
public final class BulletSpan implements LeadingMarginSpan {

    private static final String HYPHEN = "- ";

    /**
     * -1 means not yet measured. The width is taken from the paint at the first draw, so it
     * follows the font size in effect at that moment.
     */
    private int bulletWidth = -1;

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout l) {
        // There will be a change to font size. Lets calculate bullet width lazily
        if (first) {
            // Measured only once, so a later font size change keeps the first width.
            if (bulletWidth == -1) {
                bulletWidth = (int) p.measureText(HYPHEN);
            }
            c.drawText(HYPHEN, x + dir, baseline, p);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return bulletWidth;
    }
}
