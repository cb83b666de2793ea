/*
 * Span of type STRIKE that draws a line through the text of its start-to-end range, using a
 * StrikethroughSpan, which holds no settings of its own.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanStrike extends Span {

    public SpanStrike(int start, int end) {
        super(Type.STRIKE, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new StrikethroughSpan(), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
