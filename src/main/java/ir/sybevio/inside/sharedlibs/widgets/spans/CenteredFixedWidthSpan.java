package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import java.util.Arrays;

/**
 * Takes the width of size 'O' characters whatever the covered text is, and draws that text
 * centred in it. Text wider than the box is clipped at its edges. With underline, a line is drawn
 * under the whole box, as AbsSizeSpan does.
 */
public class CenteredFixedWidthSpan extends ReplacementSpan {

    /**
     * Set by getSize and read by draw, so draw uses the width from the most recent measurement.
     */
    private int mWidth;
    private final boolean underline;
    private final String measurementText;

    public CenteredFixedWidthSpan(int size, boolean underline) {
        this.underline = underline;
        char[] c = new char[Math.max(size, 0)];
        Arrays.fill(c, 'O');
        measurementText = new String(c);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        mWidth = (int) Math.ceil(paint.measureText(measurementText));
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textWidth = paint.measureText(text, start, end);
        float offset = (mWidth - textWidth) / 2f;
        canvas.save();
        canvas.clipRect(x, top, x + mWidth, bottom);
        canvas.drawText(text, start, end, x + offset, y, paint);
        canvas.restore();
        if (underline)
            canvas.drawLine(x, bottom, x + mWidth, bottom, paint);
    }
}
