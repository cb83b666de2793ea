/*
 * Base for spans that carry one colour int, fixed at construction and read by subclasses through
 * getColor when they apply themselves.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public abstract class SpanColorful extends Span {

    private int color;

    protected SpanColorful(Type type, int start, int end, int color) {
        super(type, start, end);
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
