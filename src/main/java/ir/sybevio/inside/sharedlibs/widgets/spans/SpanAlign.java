/*
 * Turns a Span whose type names an alignment into a standard AlignmentSpan over its start-to-end
 * range; the textView argument is not used.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanAlign extends Span {

    public SpanAlign(Type type, int start, int end) {
        super(type, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        Layout.Alignment alignment;
        switch (getType()) {
            case CENTER_ALIGN:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case OPPOSITE_ALIGN:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            // CENTER_ALIGN and OPPOSITE_ALIGN are the only mapped types, so any other type, even
            // one unrelated to alignment, quietly gets normal alignment instead of an error.
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        spannable.setSpan(new AlignmentSpan.Standard(alignment), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
