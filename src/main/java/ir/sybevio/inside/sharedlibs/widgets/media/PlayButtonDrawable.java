/*
 * The calls MediaButton makes on its play and stop icons before drawing them.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.graphics.Canvas;

public interface PlayButtonDrawable
{
    public void draw(Canvas canvas);

    public void setAlpha(int alpha);

    public void setRotation(float rotation);

    public void setScale(float scale);
}
