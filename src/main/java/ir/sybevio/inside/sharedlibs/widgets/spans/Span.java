package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.text.Spannable;

import ir.sybevio.inside.sharedlibs.widgets.TextViewEx;

/**
 * A styling instruction over the character range [start, end) of a TextViewEx text. Subclasses
 * attach the matching android span in setSpan.
 */
public abstract class Span {

    public enum Type {
        BOLD, ITALIC, BOLD_ITALIC,
        UNDERLINE, STRIKE,
        FOREGROUND, BACKGROUND,
        SIZE, FIXED_WIDTH, LEAD, ICON,
        NORMAL_ALIGN, CENTER_ALIGN, OPPOSITE_ALIGN
    }

    private final Type type;
    private final int start;
    private final int end;

    protected Span(Type type, int start, int end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public Type getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public abstract void setSpan(Spannable spannable, TextViewEx textView);

    /**
     * The form of this span used when it is not the primary span of its node. A span has no
     * other form unless a subclass gives one, so this returns the span itself.
     */
    public Span alternate() {
        return this;
    }
}
