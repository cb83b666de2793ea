/*
 * Wraps an already-built MediaPlayer as a MediaButton.MediaDataSource that never reports a delay.
 * It hands back the same player and the autoplay flag given at construction, and the one-argument
 * constructor leaves autoplay off.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.media.MediaPlayer;

public class ReadyMediaPlayer implements MediaButton.MediaDataSource {

    private final MediaPlayer mediaPlayer;
    private final boolean autoplay;

    public ReadyMediaPlayer(MediaPlayer mediaPlayer) {
        this(mediaPlayer, false);
    }

    public ReadyMediaPlayer(MediaPlayer mediaPlayer, boolean autoplay) {
        this.mediaPlayer = mediaPlayer;
        this.autoplay = autoplay;
    }

    @Override
    public boolean isDelayed() {
        return false;
    }

    @Override
    public boolean isAutoPlay() {
        return autoplay;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
