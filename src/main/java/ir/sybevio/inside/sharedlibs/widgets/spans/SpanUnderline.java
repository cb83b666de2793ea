/*
 * Span of type UNDERLINE that underlines the text of its start-to-end range with a plain
 * UnderlineSpan, excluding text inserted later at either edge.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.UnderlineSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanUnderline extends Span {

    public SpanUnderline(int start, int end) {
        super(Type.UNDERLINE, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new UnderlineSpan(), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
