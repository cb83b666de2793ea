package ir.sybevio.inside.sharedlibs.widgets.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Replaces the covered text with one icon character drawn in an icon font.
 * The icon is iconSizePx pixels high when that is positive, otherwise iconSizeRatio times the
 * text size. A colour of Integer.MAX_VALUE means no colour of its own: the text colour is kept.
 * With rotate the icon turns a full circle every two seconds, at the angle of the moment it is
 * drawn. With baselineAligned it sits on the text baseline, otherwise it is centred between the
 * line's top and bottom.
 */
public class CustomIconTypefaceSpan extends ReplacementSpan {

    private static final int NO_COLOR = Integer.MAX_VALUE;
    private static final long ROTATION_MS = 2000;

    private final Typeface typeface;
    private final String icon;
    private final float iconSizePx;
    private final float iconSizeRatio;
    private final int iconColor;
    private final boolean rotate;
    private final boolean baselineAligned;
    private final Rect bounds = new Rect();

    public CustomIconTypefaceSpan(Typeface typeface, String icon, float iconSizePx, float iconSizeRatio,
                                  int iconColor, boolean rotate, boolean baselineAligned) {
        this.typeface = typeface;
        this.icon = icon != null ? icon : "";
        this.iconSizePx = iconSizePx;
        this.iconSizeRatio = iconSizeRatio;
        this.iconColor = iconColor;
        this.rotate = rotate;
        this.baselineAligned = baselineAligned;
    }

    private TextPaint iconPaint(Paint paint) {
        TextPaint p = new TextPaint(paint);
        p.setTypeface(typeface);
        p.setTextSize(iconSizePx > 0 ? iconSizePx : paint.getTextSize() * iconSizeRatio);
        if (iconColor != NO_COLOR) {
            p.setColor(iconColor);
        }
        return p;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        TextPaint p = iconPaint(paint);
        if (fm != null) {
            // The line keeps at least the height of the surrounding text.
            paint.getFontMetricsInt(fm);
            Paint.FontMetricsInt iconFm = p.getFontMetricsInt();
            fm.ascent = Math.min(fm.ascent, iconFm.ascent);
            fm.top = Math.min(fm.top, iconFm.top);
            fm.descent = Math.max(fm.descent, iconFm.descent);
            fm.bottom = Math.max(fm.bottom, iconFm.bottom);
        }
        return (int) Math.ceil(p.measureText(icon));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        TextPaint p = iconPaint(paint);
        float width = p.measureText(icon);
        p.getTextBounds(icon, 0, icon.length(), bounds);
        float baseline;
        if (baselineAligned) {
            baseline = y;
        } else {
            baseline = top + (bottom - top) / 2f - bounds.exactCenterY();
        }
        canvas.save();
        if (rotate) {
            float angle = (SystemClock.uptimeMillis() % ROTATION_MS) * 360f / ROTATION_MS;
            canvas.rotate(angle, x + width / 2f, baseline + bounds.exactCenterY());
        }
        canvas.drawText(icon, x, baseline, p);
        canvas.restore();
    }
}
