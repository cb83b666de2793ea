/*
 * Turns a Span whose type is BOLD, ITALIC or BOLD_ITALIC into a StyleSpan with the matching
 * Typeface style over its start-to-end range.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanTypefaceStyle extends Span {

    public SpanTypefaceStyle(Type type, int start, int end) {
        super(type, start, end);
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // Starting at NORMAL means any other type still produces a span, one that leaves the
        // current style unchanged, since StyleSpan adds its style to the existing one.
        int style = Typeface.NORMAL;
        switch (getType()) {
            case BOLD:
                style = Typeface.BOLD;
                break;
            case ITALIC:
                style = Typeface.ITALIC;
                break;
            case BOLD_ITALIC:
                style = Typeface.BOLD_ITALIC;
                break;
        }
        spannable.setSpan(new StyleSpan(style), getStart(), getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
