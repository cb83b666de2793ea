/*
 * Span of type FIXED_WIDTH that covers its start-to-end range with a CenteredFixedWidthSpan of the
 * stored width, passing true as that span's second argument and excluding text inserted at either
 * edge.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanFixedWidth extends Span {

    int width;

    public SpanFixedWidth(int start, int end, int width) {
        super(Type.FIXED_WIDTH, start, end);
        this.width = width;
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new CenteredFixedWidthSpan(width, true),
                getStart(),
                getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
