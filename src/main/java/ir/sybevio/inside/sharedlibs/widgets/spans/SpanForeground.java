/*
 * Span of type FOREGROUND that colours the text of its start-to-end range with the stored colour
 * through a ForegroundColorSpan, excluding text inserted later at either edge.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanForeground extends SpanColorful {

    public SpanForeground(int start, int end, int color) {
        super(Type.FOREGROUND, start, end, color);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new ForegroundColorSpan(getColor()), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
