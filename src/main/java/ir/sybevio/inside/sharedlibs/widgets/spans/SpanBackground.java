/*
 * Span of type BACKGROUND that paints the stored colour behind its start-to-end range through a
 * BackgroundColorSpan; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside
 * the colour.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanBackground extends SpanColorful {

    public SpanBackground(int start, int end, int color) {
        super(Type.BACKGROUND, start, end, color);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new BackgroundColorSpan(getColor()), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
