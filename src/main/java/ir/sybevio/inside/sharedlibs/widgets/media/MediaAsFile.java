package ir.sybevio.inside.sharedlibs.widgets.media;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

/**
 * This is an extension of MediaButton.MediaDataSource wich
 * represents the data source for MediaButton class as a file object
 */
public class MediaAsFile implements MediaButton.MediaDataSource{

    /**
     * Fixed at construction; the path is read only when a player is built.
     */
    private final File file;
    private final boolean delayed;
    private final boolean autoplay;

    /**
     * Constructor
     *
     * @param file   audio file that points to an audio file wich will be played
     */
    public MediaAsFile(@NonNull File file) {
        // Neither delayed nor autoplay.
        this(file, false, false);
    }

    /**
     * Constructor
     *
     * @param file   audio file that points to an audio file wich will be played
     * @param delayed determines if data is read inside a Thread or not.
     */
    public MediaAsFile(@NonNull File file, boolean delayed) {
        this(file, delayed, false);
    }

    /**
     * Constructor
     *
     * @param file   audio file that points to an audio file wich will be played
     * @param delayed determines if data is read inside a Thread or not.
     * @param autoplay determines if media is played after initialization
     */
    public MediaAsFile(@NonNull File file, boolean delayed, boolean autoplay) {
        this.file = file;
        this.delayed = delayed;
        this.autoplay = autoplay;
    }

    /**
     * Returns if data is read inside a Thread or not
     *
     * @return a boolean value
     * @see ir.sybevio.inside.sharedlibs.widgets.media.MediaButton.MediaDataSource
     */
    @Override
    public boolean isDelayed() {
        return delayed;
    }


    /**
     * Returns if audio is played after initialization
     *
     * @return a boolean value
     * @see ir.sybevio.inside.sharedlibs.widgets.media.MediaButton.MediaDataSource.isAutoPlay()
     */
    @Override
    public boolean isAutoPlay() {
        return autoplay;
    }

    /**
     * Constructs the MediaPlayer object that is used for playing the given audio
     *
     * @return the MediaPlayer object used for playing the audio file
     * @see ir.sybevio.inside.sharedlibs.widgets.media.MediaButton.MediaDataSource.getMediaPlayer()
     */
    @Override
    public MediaPlayer getMediaPlayer() {
        // Each call builds a new player that the caller owns and must release. It is only
        // initialized, so prepare or prepareAsync must run before start.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
        } catch (IOException e) {
            // Callers get null when the file cannot be set as the data source, so check before
            // use.
            mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
        return mediaPlayer;
    }

}
