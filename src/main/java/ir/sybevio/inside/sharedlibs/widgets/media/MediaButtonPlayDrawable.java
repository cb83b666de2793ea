/*
 * Draws a rounded play triangle, defined in a 163.861-unit square, fitted to the canvas clip and
 * then reduced to originalScale of that size. draw fits the box to the clip's limiting side,
 * centres it, applies the caller's rotation and scale about the clip centre, and clips to the
 * icon's box. The path is rebuilt only when the fit factor changes, so repeated draws at one size
 * reuse it. Rotation, scale and alpha persist between draws until they are set again.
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

public class MediaButtonPlayDrawable extends Drawable implements PlayButtonDrawable
{
    /**
     * Source box of the path: left, top, width, height.
     */
    private static final float[] VIEW_BOX = new float[]{0, 0, 163.861f, 163.861f};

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

    public MediaButtonPlayDrawable(int color, float scale)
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
        // gives 200 / 163.861 × 0.4 ≈ 0.488, an 80 px icon, and 120 px of margin on each axis.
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

        // Only a non-zero rotation and a scale other than exactly 1 add to the matrix.
        if (this.rotation != 0.0f)
        {
            // In the 200 px example the pivot is 40 + 60 = 100, the centre of the clip.
            this.matrix.postRotate(this.rotation, (viewPortWidth / 2) + (viewPortMarginW / 2), (viewPortHeight / 2) + (viewPortMarginH / 2));
        }

        if (this.scale != 1.0f)
        {
            this.matrix.postScale(this.scale, this.scale, (viewPortWidth / 2) + (viewPortMarginW / 2), (viewPortHeight / 2) + (viewPortMarginH / 2));
        }

        // Replaces the canvas matrix, and the save above lets restore bring the old one back.
        canvas.setMatrix(this.matrix);

        // The horizontal margin is widened by 10% and the vertical one narrowed by 2% before
        // halving, so in the example the icon shifts by (66, 59) instead of (60, 60).
        viewPortMarginW = (int) (viewPortMarginW * 1.10);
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
            this.path.moveTo(34.857f * factorScale, 3.613f * factorScale);
            this.path.cubicTo(20.084f * factorScale, -4.861f * factorScale, 8.107f * factorScale, 2.081f * factorScale, 8.107f * factorScale, 19.106f * factorScale);
            this.path.rLineTo(0.0000f * factorScale, 125.637f * factorScale);
            this.path.rCubicTo(0.0f * factorScale, 17.042f * factorScale, 11.977f * factorScale, 23.975f * factorScale, 26.750f * factorScale, 15.509f * factorScale);
            this.path.lineTo(144.670f * factorScale, 97.275f * factorScale);
            this.path.rCubicTo(14.778f * factorScale, -8.477f * factorScale, 14.778f * factorScale, -22.211f * factorScale, 0.000f * factorScale, -30.686f * factorScale);
            this.path.lineTo(34.857f * factorScale, 3.613f * factorScale);
            this.path.close();
            this.path.moveTo(34.857f * factorScale, 3.613f * factorScale);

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
