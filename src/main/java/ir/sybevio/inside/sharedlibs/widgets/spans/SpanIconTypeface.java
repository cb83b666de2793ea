/*
 * Span of type ICON that attaches a CustomIconTypefaceSpan, built from the given typeface and icon
 * string, over its start-to-end range.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Typeface;
import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

public class SpanIconTypeface extends Span {

    private String iconChar;
    private Typeface typeface;
    private Integer color;

    public SpanIconTypeface(int start, int end, String sourceIconChar, Typeface sourceTypeface, Integer color) {
        super(Type.ICON, start, end);
        iconChar = sourceIconChar;
        typeface = sourceTypeface;
        this.color = color;
    }

    @Override
    public void setSpan(Spannable spannable, TextViewEx textView) {
        // The null check must stay, because this conditional has type int and unboxes color, which
        // would throw on null; a null colour is passed on as Integer.MAX_VALUE, and 0f, 1f and the
        // two booleans go through unchanged.
        spannable.setSpan(new CustomIconTypefaceSpan(typeface, iconChar, 0f, 1f, (color != null) ? color : Integer.MAX_VALUE, false, true),
                getStart(),
                getEnd(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
