/*
 * Each test hands the button a source through with, steps the main looper in 10 ms slices through
 * idle, then reads the player's state from its shadow and what shows finds in the drawn pixels.
 * setUp pauses the choreographer, records every MediaPlayer created, and lays the button out at
 * 200 by 200 pixels. A file source needs sound to have run first, since sound registers the
 * duration and preparation delay the shadow reports for that path.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A MediaButton in an activity; Robolectric's MediaPlayer is the device, which knows the
 * sound files the test registers. What the button shows is read from its drawn pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaButtonTest {

    /**
     * Filled in creation order by the create listener, so players.get(0) is the first MediaPlayer
     * the button made after setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private Activity activity;
    private MediaButton button;

    @Before
    public void setUp() {
        // frames run as the clock moves, not all at once
        ShadowChoreographer.setPaused(true);
        // Registered before the activity and button exist, so no player the button creates is
        // missed.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        button = new MediaButton(activity);
        // 200 by 200 matches the bitmap shows draws into, so its fixed pixel coordinates fall on
        // the icon and the ring.
        root.addView(button, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        idle(20);
    }

    /**
     * Steps in 10 ms slices rather than one jump, so the paused choreographer and posted callbacks
     * run at each step; ms is rounded up to a multiple of 10 (25 gives t = 0, 10, 20, three steps,
     * 30 ms).
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private File sound(String name, int duration) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // The file is left empty: the shadow takes the duration from the registered MediaInfo, not
        // from the file's bytes.
        new FileOutputStream(file).close();
        // MediaInfo takes the duration in ms and a preparation delay, here 0, so preparing
        // completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file;
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /** The icon at the centre, and the ring 10 degrees clockwise from 3 o'clock. */
    private String shows() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        int icon = bitmap.getPixel(100, 100);
        // (179, 114) is 79 px right of and 14 px below the centre (100, 100), about 10 degrees
        // below the horizontal and about 80 px out, which is on the ring.
        int ring = bitmap.getPixel(179, 114);
        // Any other colour is returned as hex, so a failing assertion shows what was drawn.
        return (icon == Color.GRAY ? "play" : icon == Color.parseColor("#fa6562") ? "stop" : Integer.toHexString(icon))
                + "/" + (ring == Color.parseColor("#e3e3e3") ? "ring" : ring == Color.parseColor("#4db5ab")
                ? "progress" : Integer.toHexString(ring));
    }

    @Test
    public void fileSourcePlaysWithProgressAndStopsOnSecondClick() throws Exception {
        // A non-delayed file source is prepared without a click, as the PREPARED check below
        // shows.
        button.with(new MediaAsFile(sound("a.aac", 2000)));
        idle(20);
        MediaPlayer player = players.get(0);
        assertEquals(State.PREPARED, state(player));
        assertEquals("play/ring", shows());

        button.performClick();
        idle(500);
        assertEquals(State.STARTED, state(player));
        assertEquals("stop/progress", shows());

        // A second click pauses rather than releases the player, and the button returns to the
        // play icon.
        button.performClick();
        idle(500);
        assertEquals(State.PAUSED, state(player));
        assertEquals("play/ring", shows());
    }

    @Test
    public void delayedLoadsOnClickAutoplayStartsAndCompletionStops() throws Exception {
        File file = sound("d.aac", 1000);
        // The true argument delays loading: no player exists until the first click, as the size
        // check of 0 shows.
        button.with(new MediaAsFile(file, true));
        idle(20);
        assertEquals(0, players.size());
        button.performClick();
        idle(400);
        MediaPlayer delayed = players.get(0);
        assertEquals(State.STARTED, state(delayed));
        // 1200 ms passes the 1000 ms registered duration, so the shadow completes playback and the
        // button shows play again.
        idle(1200);
        assertEquals(State.PLAYBACK_COMPLETED, state(delayed));
        assertEquals("play/ring", shows());

        MediaPlayer ready = new MediaPlayer();
        ready.setDataSource(file.getAbsolutePath());
        // END is asserted before any idle, so handing over a new source ends the previous player
        // at once.
        button.with(new ReadyMediaPlayer(ready, true));
        assertEquals(State.END, state(delayed));
        idle(100);
        assertEquals(State.STARTED, state(ready));
        button.performClick();
        assertEquals(State.STARTED, state(ready));
        idle(400);
        button.performClick();
        assertEquals(State.PAUSED, state(ready));
        idle(500);
        button.performClick();
        idle(10);
        assertEquals(State.STARTED, state(ready));
        // About 500 ms were played before the pause, so a position of 10 after one 10 ms step
        // means play began again from 0 rather than from the paused point.
        assertEquals(10, ready.getCurrentPosition());
    }

    @Test
    public void newSourceWhilePlayingShowsTheStoppedButton() throws Exception {
        // The third argument starts playback without a click, as the stop/progress check after
        // idle shows.
        button.with(new MediaAsFile(sound("a.aac", 2000), false, true));
        idle(500);
        assertEquals("stop/progress", shows());
        button.with(new MediaAsFile(sound("b.aac", 2000)));
        idle(500);
        // The first player is ended once the second source is given.
        assertEquals(State.END, state(players.get(0)));
        assertEquals("play/ring", shows());
    }

    @Test
    public void missingFileLeavesTheButtonStopped() throws Exception {
        File missing = new File(activity.getFilesDir(), "none.aac");
        // The shadow throws FileNotFoundException when this path is set as the data source, so no
        // player is ever prepared for it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getAbsolutePath()), new FileNotFoundException());
        button.with(new MediaAsFile(missing));
        button.performClick();
        idle(100);
        assertEquals("play/ring", shows());
    }
}
