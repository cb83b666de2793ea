/*
 * AbsSizeSpan variant that reserves blank width and never draws the underline.
 */
package ir.sybevio.inside.sharedlibs.widgets.spans;

public class DroppableSpan extends AbsSizeSpan {

    public DroppableSpan(int size) {
        super(size, false);
    }

    public DroppableSpan(String[] targets) {
        super(targets, false);
    }
}
