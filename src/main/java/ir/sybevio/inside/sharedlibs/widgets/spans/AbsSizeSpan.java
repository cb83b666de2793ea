/*
 * Replaces a run of text with blank space of a computed width, and may draw a line along its
 * bottom. The width is either that of the widest target string or that of a prefix of a row of O
 * glyphs whose length follows size, measured with the current Paint. getSize stores the width in
 * mWidth and draw reuses it, so draw depends on getSize having run first.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class AbsSizeSpan extends ReplacementSpan {

    private final static int defaultSize = 10;
    /**
     * getSize measures the first size - 1 characters of this string, so size 10 measures nine; a
     * size below 1, or a size - 1 past the string's length, makes measureText throw.
     */
    private final static String measurementText = "OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO";

    protected int mWidth;
    protected int size;
    protected boolean underline;
    private String[] targets;

    public AbsSizeSpan(int size) {
        this(size, true);
    }

    public AbsSizeSpan(int size, boolean underline) {
        this.size = size;
        this.underline = underline;
        this.targets = null;
    }

    public AbsSizeSpan(String[] targets, boolean underline) {
        this.size = defaultSize;
        this.targets = targets;
        this.underline = underline;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // A null or empty targets array falls through to measuring by size, which is then the
        // default size.
        if (targets != null && targets.length > 0) {

            // measure targets
            int maxWidth = 0;
            for (String s : targets) {
                int w = (int) paint.measureText(s);
                // Ties keep the earlier width; if every target measures zero, as with all empty
                // strings, maxWidth stays 0 and the default-size fallback below is used.
                if (w > maxWidth)
                    maxWidth = w;
            }

            // check if no measurement succeeded
            if (maxWidth == 0)
                mWidth = (int) paint.measureText(measurementText, 0, defaultSize - 1);
            else
                mWidth = maxWidth;

        } else
            mWidth = (int) paint.measureText(measurementText,0, size - 1);

        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (underline)
            canvas.drawLine(x, bottom, x + mWidth, bottom, paint);
    }
}
