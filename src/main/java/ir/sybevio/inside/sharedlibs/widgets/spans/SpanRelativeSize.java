/*
 * Span of type SIZE that scales the text in its range by the stored factor through
 * RelativeSizeSpan, so a factor of 1.5 draws it at one and a half times the current size.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.RelativeSizeSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanRelativeSize extends SpanSized {

    public SpanRelativeSize(int start, int end, float size) {
        super(Type.SIZE, start, end, size);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new RelativeSizeSpan(getSize()), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
