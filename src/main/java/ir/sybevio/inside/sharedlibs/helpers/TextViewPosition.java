package ir.sybevio.inside.sharedlibs.helpers;

import android.graphics.Rect;
import android.text.Layout;
import android.widget.TextView;

// Maps touch coordinates to text offsets in a TextView and computes
// the on-view rectangle occupied by a range of text.

public class TextViewPosition {
    TextView textView;
    public TextViewPosition(TextView textView)
    {
        this.textView = textView;
    }
    // Returns the layout line at the given vertical pixel position,
    // clamped to the text area of the view.
    int getLineAtCoordinate(float y) {
        // Drop the top padding, clamp to the last row inside the text area (height minus bottom
        // padding minus 1), then add scrollY to get layout coordinates.
        y -= textView.getTotalPaddingTop();
        // Clamp the position to inside of the view.
        y = Math.max(0.0f, y);
        y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
        y += textView.getScrollY();
        return textView.getLayout().getLineForVertical((int) y);
    }

    // Returns the character offset under the (x,y) coordinates,
    // or -1 if the TextView has no layout yet.
    //
    //@param x x coordinate
    //@param y y coordinate
    public int getOffsetForPosition(float x, float y) {
        if (textView.getLayout() == null) {
            return -1;
        }
        final int line = getLineAtCoordinate(y);
        return getOffsetAtCoordinate(line, x);
    }

    /**
     * Caller must have checked that a layout exists, because getLayout() is dereferenced directly.
     */
    private int getOffsetAtCoordinate(int line, float x) {
        x = convertToLocalHorizontalCoordinate(x);
        return textView.getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Horizontal counterpart of the vertical clamp: drop the left padding, keep x within [0, width
     * - right padding - 1], then add scrollX.
     */
    float convertToLocalHorizontalCoordinate(float x) {
        x -= textView.getTotalPaddingLeft();
        x = Math.max(0.0f, x);
        x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
        x += textView.getScrollX();
        return x;
    }

    /**
     * Returns null before layout. Top and bottom come only from the line of firstChar, and the
     * width is endX - startX, so both offsets are expected on one line.
     */
    public Rect getRectForText(int firstChar, int lastChar) {
        Rect rect = new Rect();
        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        else {
            double startX = layout.getPrimaryHorizontal(firstChar);
            double endX = layout.getPrimaryHorizontal(lastChar);
            final int currLine = layout.getLineForOffset(firstChar);
            layout.getLineBounds(currLine, rect);
            final int[] screenCoord = new int[2];
            textView.getLocationOnScreen(screenCoord);
            double deltaY = textView.getScrollY() + textView.getCompoundPaddingTop();
            rect.top += deltaY;
            rect.bottom += deltaY;
            rect.left +=  startX + textView.getCompoundPaddingLeft() - textView.getScrollX();
            // right is derived from the already shifted left, so padding and scroll are applied
            // once.
            rect.right = (int) (rect.left + endX - startX);
            return rect;
        }
    }

}
