/*
 * Base for spans that hold one float size, set once at construction and read by subclasses through
 * getSize.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public abstract class SpanSized extends Span {
    private float size;

    protected SpanSized(Type type, int start, int end, float size) {
        super(type, start, end);
        this.size = size;
    }

    public float getSize() {
        return size;
    }
}
