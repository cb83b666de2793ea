/*
 * Draws a rounded square stop icon, defined in a 277.33-unit box, in the colour given to the
 * constructor. draw fits the box to the clip's limiting side, reduces it to originalScale of that
 * size, centres it, applies the caller's rotation and scale, and clips to the icon's box before
 * filling the path. The path holds pre-scaled coordinates, so it is rebuilt only when the fit
 * factor changes. Rotation, scale and alpha are set by the caller before drawing and stay in place
 * until set again.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MediaButtonStopDrawable extends Drawable implements PlayButtonDrawable
{
    /**
     * Source box of the path: left, top, width, height.
     */
    private static final float[] VIEW_BOX = new float[]{0, 0, 277.33f, 277.33f};

    private Path path;
    private Matrix matrix;
    /**
     * Factor the cached path was built at. The first draw builds the path regardless, because path
     * is still null.
     */
    private float lastFactorScale;
    private Paint paint;

    /**
     * Fraction of the fitted size that the icon occupies, while scale and rotation hold the
     * per-draw morph values.
     */
    private float originalScale;
    private float scale;
    private float rotation;

    public MediaButtonStopDrawable(int color, float scale)
    {
        this.matrix = new Matrix();
        this.lastFactorScale = -9999.0f;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG); //generate an anti-aliased paint that looks better but is not as fast to render


        this.originalScale = scale;
        this.scale = 1.0f;
        this.rotation = 0.0f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }


    @Override
    public void draw(Canvas canvas)
    {
        float imageWidth = VIEW_BOX[2];
        float imageHeight = VIEW_BOX[3];

        Rect canvasClipBound;

        canvas.save();

        try
        {
            canvasClipBound = canvas.getClipBounds();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        float dataRatio = imageWidth / imageHeight;
        float viewPortRatio = (float) canvasClipBound.width() / (float) canvasClipBound.height();

        float factorScale = 1.00f;
        int viewPortHeight = 0;
        int viewPortWidth = 0;

        // A clip wider than the box is fitted by height, otherwise by width. A 200 px square clip
        // gives 200 / 277.33 × 0.4 ≈ 0.288, an 80 px icon, and 120 px of margin on each axis.
        if (viewPortRatio > dataRatio)
        {
            factorScale = (float) canvasClipBound.height() / imageHeight;
        }
        else
        {
            factorScale = (float) canvasClipBound.width() / imageWidth;
        }

        factorScale = factorScale * this.originalScale; //or use to decrease/increase size in your button
        viewPortHeight = Math.round(factorScale * imageHeight);
        viewPortWidth = Math.round(factorScale * imageWidth);

        int viewPortMarginW = (canvasClipBound.width() - viewPortWidth);
        int viewPortMarginH = (canvasClipBound.height() - viewPortHeight);

        matrix.reset();

        // Only a non-zero rotation and a scale other than exactly 1 add to the matrix; both pivot
        // on the clip centre.
        if (this.rotation != 0.0f)
        {
            // In the 200 px example the pivot is 40 + 60 = 100 on each axis.
            this.matrix.postRotate(this.rotation, (viewPortWidth / 2) + (viewPortMarginW / 2), (viewPortHeight / 2) + (viewPortMarginH / 2));
        }

        if (this.scale != 1.0f)
        {
            this.matrix.postScale(this.scale, this.scale, (viewPortWidth / 2) + (viewPortMarginW / 2), (viewPortHeight / 2) + (viewPortMarginH / 2));
        }

        // Replaces the canvas matrix, and the save above lets restore bring the old one back.
        canvas.setMatrix(this.matrix);

        // Both margins are narrowed by 2% before halving, so in the example the icon shifts by
        // (59, 59) instead of (60, 60).
        viewPortMarginW = (int) (viewPortMarginW * 0.98);
        viewPortMarginH = (int) (viewPortMarginH * 0.98);

        canvas.translate(Math.round(viewPortMarginW / 2.0f), Math.round(viewPortMarginH / 2.0f));

        // Any part of the path outside the icon's box is clipped off.
        canvas.clipRect(0, 0, viewPortWidth, viewPortHeight);

        // Moves the box origin to zero. This box starts at 0,0, so the shift is zero.
        canvas.translate(-Math.round(VIEW_BOX[0] * factorScale), -Math.round(VIEW_BOX[1] * factorScale));

        // Every coordinate is pre-multiplied by factorScale, so the path must be rebuilt whenever
        // the fit changes.
        if (this.path == null || factorScale != this.lastFactorScale)
        {
            if (this.path == null)
            {
                this.path = new Path();
            }

            this.path.reset();
            // Traced anticlockwise from the top edge: straight sides joined by four corner curves
            // about 45.6 units across.
            this.path.moveTo(231.677f * factorScale, 0.000f * factorScale);
            this.path.lineTo(45.665f * factorScale, 0.000f * factorScale);
            this.path.cubicTo(20.450f * factorScale, 0.000f * factorScale, 0.000f * factorScale, 20.442f * factorScale, 0.000f * factorScale, 45.657f * factorScale);
            this.path.rLineTo(0f * factorScale, 186.021f * factorScale);
            this.path.rCubicTo(0.000f * factorScale, 25.207f * factorScale, 20.450f * factorScale, 45.652f * factorScale, 45.665f * factorScale, 45.652f * factorScale);
            this.path.rLineTo(186.012f * factorScale, 0.000f);
            this.path.rCubicTo(25.223f * factorScale, 0.000f * factorScale, 45.653f * factorScale, -20.445f * factorScale, 45.653f * factorScale, -45.652f * factorScale);
            this.path.lineTo(277.33002f * factorScale, 45.657f * factorScale);
            this.path.cubicTo(277.338f * factorScale, 20.434f * factorScale, 256.899f * factorScale, 0.000f * factorScale, 231.677f * factorScale, 0.000f * factorScale);
            this.path.close();
            this.path.moveTo(231.677f * factorScale, 0.000f * factorScale);

            lastFactorScale = factorScale;
        }


        canvas.drawPath(path, this.paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Alpha stays on the paint across draws until it is changed.
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {

    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getMinimumHeight()
    {
        return 10;
    }

    @Override
    public int getMinimumWidth()
    {
        return 10;
    }

    @Override
    public void setRotation(float rotation)
    {
        this.rotation = rotation;
    }

    @Override
    public void setScale(float scale)
    {
        this.scale = scale;
    }
}
