/*
 * Draws a round play/stop button with a progress ring, and drives a MediaPlayer from clicks. A
 * caller passes a player or a MediaDataSource through with(). The player is prepared
 * asynchronously, and onPrepared marks it ready and may start playback at once. Clicks toggle
 * between startPlay and stopPlay, and each starts two ValueAnimators: one sweeps the ring over the
 * track's length, the other morphs the icon between the play and stop drawables. onDraw keeps the
 * icon and grey ring in a cached bitmap that is rebuilt only when useCache is cleared, and it
 * paints the progress arc fresh on every frame.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A media button (play/stop) with absolute image and progress
 */
public class MediaButton extends View implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    /**
     * Click DataSource for MediaButton
     */
    public interface MediaDataSource
    {
        /**
         * Is this data source use as delayed (null data source) or not
         *
         * @return is delayed
         */
        boolean isDelayed();

        /**
         * Play automate after media loaded
         *
         * @return is autoplay
         */
        boolean isAutoPlay();

        /**
         * Get wrapped mediaplayer
         *
         * @return wrapped media player
         */
        MediaPlayer getMediaPlayer();

    }

    protected static final String TAG = "VIEWMOUSE";
    protected Context mContext;

    /**
     * The ring's stroke width is the view's shorter side divided by this, so a 200 px square gives
     * 20 px.
     */
    private static final int BORDER_SCALE = 10;

    /**
     * Used only until the first onSizeChanged, which replaces borderSize with the size-based
     * value.
     */
    private static final int DEFAULT_BORDER_SIZE = 20; //dp
    private static final int progressCircleBackground = Color.parseColor("#e3e3e3");
    private int progressCircleOn = Color.parseColor("#4db5ab");
    private int buttonOnColor = Color.parseColor("#fa6562");

    /**
     * Icon morph lengths in milliseconds. The progress sweep instead lasts as long as the track.
     */
    private static final int TRANS_DURATION_TO_PLAYING = 350;
    private static final int TRANS_DURATION_TO_STOPPED = 450;
    /**
     * Time taken to rewind the arc to zero after a stop.
     */
    private static final int TRANS_DURATION_PROGRESS_REVERSE = 300;

    /**
     * Divisor that turns the 0–360 morph value into shrinkage: at 360 an icon is drawn at 1 -
     * 360/500 = 0.28 of its size.
     */
    private static final float TRANS_DEGREE_FOR_SCALE = 500.0f;
    /**
     * End value of both animators. The arc treats it as degrees of sweep and the icon as degrees
     * of rotation.
     */
    private static final float TRANS_END_DEGREE = 360.0f;

    private static final Interpolator DECELERATE = new DecelerateInterpolator();
    private static final Interpolator LINEAR = new LinearInterpolator();

    /**
     * Both icons fill 0.4 of their fitted size. The play icon is grey and the stop icon takes
     * buttonOnColor.
     */
    private final PlayButtonDrawable drawablePlay = new MediaButtonPlayDrawable(Color.GRAY, 0.4f);
    private PlayButtonDrawable drawableStop = new MediaButtonStopDrawable(buttonOnColor, 0.4f);

    /**
     * Holds the icon and grey ring, and is reused across frames while useCache is true, so
     * progress-only frames skip redrawing them.
     */
    private Bitmap cachedBitmap;
    private Canvas cachedCanvas;

    private int outerRadius;

    private int centerX, centerY;
    private int borderSize;

    private Paint mainPaint;

    private RectF progressRect;

    private boolean useCache = false;

    private MediaDataSource source;
    private MediaPlayer mediaPlayer;

    /**
     * loadRequested marks that a prepareAsync has been issued, prepared is set by onPrepared, and
     * release clears both.
     */
    private boolean loadRequested;
    private boolean prepared;
    private ValueAnimator progressAnimator;
    private ValueAnimator buttonAnimator;

    private boolean playing;
    /**
     * Makes playback start as soon as onPrepared fires. It is set by autoplay sources and by a
     * delayed load on click.
     */
    private boolean playAfterLoad;
    /**
     * Previous pressed value, so that setPressed reports only changes.
     */
    private boolean lastPressedState;

    /**
     * NORMAL shows a still icon. The two TRANS states mean buttonAnimator is morphing one icon
     * into the other, and performClick ignores clicks meanwhile.
     */
    private ButtonState buttonState;
    private float buttonLastDegree;
    private int buttonLastAlpha;

    public enum ButtonState
    {
        NORMAL, TRANS_TO_PLAYING, TRANS_TO_STOPPED
    }

    /**
     * Only redraws: the cached icon stays valid, and onDraw reads the sweep straight from
     * progressAnimator.
     */
    private class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            invalidate();
        }
    }

    private class ProgressAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Ending while still playing means the forward sweep ran its full track length, so
            // playback is stopped. The rewind started by stopPlay, and a cancel, both end with
            // playing already false and do nothing here.
            if (playing)
            {
                stopPlay();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    }

    private class ButtonAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Each morph frame changes the icon, so the cached bitmap must be rebuilt.
            useCache = false;
            invalidate();
        }
    }

    private class ButtonAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Returns to a still icon, and the final rebuild draws the one that matches playing.
            if (buttonState == ButtonState.TRANS_TO_STOPPED ||
                    buttonState == ButtonState.TRANS_TO_PLAYING
                    )
            {
                buttonState = ButtonState.NORMAL;
            }

            useCache = false;

            invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    }

    public MediaButton(Context context)
    {
        super(context);
        init(context, null);
    }

    public MediaButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public MediaButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Sets the starting state and builds both animators once. Later calls only retarget their
     * values, durations and interpolators.
     */
    private void init(Context context, AttributeSet attrs)
    {
        this.mContext = context;

        buttonState = ButtonState.NORMAL;

        lastPressedState = false;

        // Makes the view take clicks, which then reach performClick.
        setClickable(true);

        cachedCanvas = null;

        borderSize = dpToPx(DEFAULT_BORDER_SIZE);

        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //generate an anti-aliased paint that looks better but is not as fast to render

        MediaButton.ProgressUpdateListener progressAnimatorUpdateListener = new MediaButton.ProgressUpdateListener();
        MediaButton.ButtonAnimatorUpdateListener buttonAnimatorUpdateListener = new MediaButton.ButtonAnimatorUpdateListener();

        Animator.AnimatorListener progressAnimatorListener = new MediaButton.ProgressAnimatorListener();
        Animator.AnimatorListener buttonAnimatorListener = new MediaButton.ButtonAnimatorListener();

        // These first settings are overwritten by startPlay and stopPlay before this animator
        // runs.
        progressAnimator = ValueAnimator.ofFloat(0.0f, MediaButton.TRANS_END_DEGREE);
        progressAnimator.setDuration(2000); //ms
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(progressAnimatorUpdateListener);
        progressAnimator.addListener(progressAnimatorListener);

        buttonAnimator = ValueAnimator.ofFloat(0.0f, MediaButton.TRANS_END_DEGREE);
        buttonAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        buttonAnimator.addUpdateListener(buttonAnimatorUpdateListener);
        buttonAnimator.addListener(buttonAnimatorListener);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Rebuild path: a fresh bitmap of the view's size receives the icon, then the background
        // ring.
        if (!useCache)
        {
            cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cachedCanvas = new Canvas(cachedBitmap);

            drawButton();
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setColor(MediaButton.progressCircleBackground);

            int innerBorderSize = borderSize;

            mainPaint.setStrokeWidth(innerBorderSize);
            // Resets the cached canvas to identity, so the ring is drawn in plain view
            // coordinates.
            cachedCanvas.setMatrix(null);
            // The ring sits one border in from the edge. In a 200 px square its radius is 80 with
            // a 20 px stroke, covering 70 to 90 px from the centre, the same circle that
            // progressRect traces.
            cachedCanvas.drawCircle(centerX, centerY, outerRadius - innerBorderSize, mainPaint);

            useCache = true;
        }

        if (cachedBitmap != null)
        {
            canvas.drawBitmap(cachedBitmap, 0, 0, mainPaint);
        }

        float progressValue = 0.0f;
        // The arc is drawn only while the animator runs. Once a rewind ends, the value counts as
        // zero and no arc is drawn.
        if (progressAnimator.isRunning())
        {
            progressValue = (Float) progressAnimator.getAnimatedValue();
        }

        if (progressValue > 0.0f)
        {
            mainPaint.setStrokeCap(Paint.Cap.BUTT);
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setColor(progressCircleOn);
            mainPaint.setStrokeWidth(borderSize);
            // Sweeps clockwise from the three o'clock position by progressValue degrees, on top of
            // the grey ring.
            canvas.drawArc(progressRect, 0f, progressValue, false, mainPaint);
        }
    }

    /**
     * Paints the icon into cachedCanvas, so onDraw must have created that canvas first.
     */
    private void drawButton()
    {
        // A still icon gets full alpha, no rotation and full size, which also undoes the values a
        // morph left on the drawable.
        if (buttonState == ButtonState.NORMAL)
        {
            //not playing / translation
            buttonLastDegree = 0.0f;
            buttonLastAlpha = 255;

            PlayButtonDrawable drawable = !playing ? drawablePlay : drawableStop;

            drawable.setRotation(buttonLastDegree);
            drawable.setAlpha(buttonLastAlpha);
            drawable.setScale(1.0f);

            drawable.draw(cachedCanvas);
        }
        else
        {
            //playing or pausing
            PlayButtonDrawable incoming;
            PlayButtonDrawable outgoing;

            // During a transition, outgoing is the icon fading out and incoming the one fading in.
            buttonLastDegree = (float) buttonAnimator.getAnimatedValue();
            // Alpha falls as the morph advances: a value of 180 gives 255 - 127 = 128.
            buttonLastAlpha = 255 - (int) ((buttonLastDegree / MediaButton.TRANS_END_DEGREE) * 255);

            // Going to playing fades in the stop icon, and going to stopped fades in the play
            // icon.
            if (buttonState == ButtonState.TRANS_TO_PLAYING)
            {
                incoming = drawableStop;
                outgoing = drawablePlay;
            }
            else
            {
                incoming = drawablePlay;
                outgoing = drawableStop;
            }

            mainPaint.setStyle(Paint.Style.FILL);
            mainPaint.setColor(Color.GRAY);
            mainPaint.setAlpha(buttonLastAlpha);

            // A grey disc grows from nothing to the area inside the ring, fading out as it grows.
            float radius = (outerRadius - 2 * borderSize) * (buttonLastDegree / MediaButton.TRANS_END_DEGREE);
            cachedCanvas.drawCircle(centerX, centerY, radius, mainPaint);

            outgoing.setRotation(buttonLastDegree);
            outgoing.setAlpha(buttonLastAlpha);
            // The outgoing icon shrinks from full size to 0.28 while the incoming one grows from
            // 0.28 to full size, and both rotate by the same angle.
            outgoing.setScale(1.0f - (buttonLastDegree / MediaButton.TRANS_DEGREE_FOR_SCALE));

            incoming.setRotation(buttonLastDegree);
            incoming.setAlpha(255 - buttonLastAlpha);
            incoming.setScale(1.0f - ((MediaButton.TRANS_END_DEGREE - buttonLastDegree) / MediaButton.TRANS_DEGREE_FOR_SCALE));

            // The outgoing icon is drawn last, so it lies over the incoming one.
            incoming.draw(cachedCanvas);
            outgoing.draw(cachedCanvas);
        }
    }

    private int dpToPx(float dpVal)
    {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, mContext.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;

        // Sizing from the shorter side keeps the circle inside a non-square view.
        outerRadius = Math.min(w, h) / 2;
        borderSize = Math.min(w, h) / BORDER_SCALE;

        // Inset by one border, so in a square view the arc runs along the middle of the background
        // ring's stroke.
        progressRect = new RectF(borderSize, borderSize, w - borderSize, h - borderSize);

        // Forces the next onDraw to rebuild the bitmap at the new size.
        useCache = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passes the width spec for both dimensions, so height is measured by the same rule as
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);

        if (pressed != lastPressedState)
        {
            if (pressed) onPressed();
            else onReleased();
        }
        lastPressedState = pressed;

    }

    private void onPressed()
    {
        Log.v(TAG, "pressed");
    }

    private void onReleased()
    {
    }

    /**
     * Guarded by playing, so stopPlay must call this before it clears playing. A repeat request
     * during the same morph is ignored.
     */
    private void startTransToStopped()
    {
        if (playing && buttonState != ButtonState.TRANS_TO_STOPPED)
        {
            buttonState = ButtonState.TRANS_TO_STOPPED;
            buttonAnimator.setDuration(TRANS_DURATION_TO_STOPPED);
            buttonAnimator.start();
        }
    }

    /**
     * Unguarded, and reached only from startPlay.
     */
    private void startTransToPlaying()
    {
        buttonState = ButtonState.TRANS_TO_PLAYING;
        buttonAnimator.setDuration(TRANS_DURATION_TO_PLAYING);
        buttonAnimator.start();
    }

    @Override
    public boolean performClick()
    {
        Log.v(TAG, "click");

        // Toggles only once prepared and with no morph running. Otherwise a first click on a
        // stored delayed source starts loading, and any other click just falls through.
        if (prepared && buttonState == ButtonState.NORMAL)
        {
            if (playing)
            {
                stopPlay();
            }
            else
            {
                startPlay();
            }
        }
        else if (source != null && !loadRequested)
        {
            //delayed source not loaded yet
            loadDelayed();
        }

        return super.performClick();
    }

    private void startPlay()
    {
        if (mediaPlayer != null)
        {
            // Each play starts from the top, because stopping only pauses.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

            playing = true;

            // The arc sweeps linearly to 359 degrees over the track's length, so its angle tracks
            // elapsed time: a 30 s track moves it about 12 degrees a second.
            progressAnimator.setFloatValues(0.0f, MediaButton.TRANS_END_DEGREE - 1);
            progressAnimator.setDuration(mediaPlayer.getDuration());
            progressAnimator.setInterpolator(MediaButton.LINEAR);
            progressAnimator.start();

            startTransToPlaying();
        }
    }

    private void stopPlay()
    {
        if (mediaPlayer != null)
        {
            startTransToStopped();

            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }

            playing = false;

            // Read before cancel, so the rewind starts from the arc's current angle instead of
            // jumping.
            Float current = (Float) progressAnimator.getAnimatedValue();
            progressAnimator.cancel();
            progressAnimator.setFloatValues(current, 0.0f);
            progressAnimator.setDuration(MediaButton.TRANS_DURATION_PROGRESS_REVERSE);
            progressAnimator.setInterpolator(MediaButton.DECELERATE);
            progressAnimator.start();
        }
    }

    @Deprecated
    public void with(MediaPlayer mp)
    {
        // A null player is ignored and the current one is kept. A new player is prepared without
        // autoplay, since release cleared playAfterLoad, and loadRequested stays false.
        if (mp != null)
        {
            release();

            setMediaPlayer(mp);

            try
            {
                mediaPlayer.prepareAsync();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void with(@NonNull MediaDataSource source)
    {
        release();

        loadRequested = false;

        // An immediate source is prepared now and may autoplay. A delayed source is kept until the
        // first click, when loadDelayed fetches its player.
        if (!source.isDelayed())
        {
            setMediaPlayer(source.getMediaPlayer());

            playAfterLoad = source.isAutoPlay();
            loadMediaPlayer();
        }
        else
        {
            this.source = source;
            loadRequested = false;
        }
    }

    /**
     * Called from performClick for a stored delayed source, and playback starts once the player is
     * prepared.
     */
    private void loadDelayed()
    {
        release();

        setMediaPlayer(this.source.getMediaPlayer());

        playAfterLoad = true;

        loadMediaPlayer();
    }

    private void loadMediaPlayer()
    {
        // With no player nothing happens, so loadRequested stays false.
        if (mediaPlayer != null)
        {
            try
            {
                loadRequested = true;
                prepared = false;

                mediaPlayer.prepareAsync();
            }
            catch (IllegalStateException e)
            {
                // No load is pending, so a later click may request one again.
                loadRequested = false;
                e.printStackTrace();
            }
        }
    }

    private void setMediaPlayer(MediaPlayer mp)
    {
        // A null mp (a source that could not build its player) leaves no player to load. The
        // listeners route prepare and completion back to this view.
        this.mediaPlayer = mp;
        if (mp == null) return;

        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;

        if (playAfterLoad)
        {
            // Cleared first, so a later prepare does not autoplay unless asked again.
            playAfterLoad = false;
            startPlay();
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The track has finished: the icon morphs back and the arc rewinds.
        stopPlay();
    }

    private void release()
    {
        if (mediaPlayer != null)
        {
            // Failures while releasing are swallowed, so the view state below is still reset.
            try
            {
                mediaPlayer.release();
            }
            catch (Exception e)
            {

            }
        }

        prepared = false;
        loadRequested = false;

        playing = false;
        playAfterLoad = false;

        // The arc and the cached icon belonged to the released player; playing is already false,
        // so cancelling does not re-enter stopPlay.
        progressAnimator.cancel();
        useCache = false;
        invalidate();
    }

    private boolean isPlaying()
    {
        // True only when prepared, a player exists, and the player itself reports that it is
        // playing.
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setProgressCircleOn(int progressCircleOn)
    {
        // Used the next time the arc is drawn.
        this.progressCircleOn = progressCircleOn;
    }

    public void setButtonOnColor(int buttonOnColor)
    {
        // The new stop drawable serves later icon draws, while the cached bitmap keeps the old
        // icon until it is rebuilt.
        this.buttonOnColor = buttonOnColor;

        this.drawableStop = new MediaButtonStopDrawable(this.buttonOnColor, 0.4f);

    }
}
