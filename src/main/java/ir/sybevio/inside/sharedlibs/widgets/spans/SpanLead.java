/*
 * Span of type LEAD that indents the paragraphs in its range by lead pixels through
 * LeadingMarginSpan.Standard, which gives the first and the following lines the same margin.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;
import android.text.style.LeadingMarginSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanLead extends Span {

    private int lead;

    public SpanLead(int start, int end, int lead) {
        super(Span.Type.LEAD, start, end);
        this.lead = lead;
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        spannable.setSpan(new LeadingMarginSpan.Standard(lead), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
