/*
 * Plays one audio clip from start to end without further calls. A constructor gives a new
 * MediaPlayer its source and starts asynchronous preparation, onPrepared starts playback, and
 * onCompletion or onError releases the player. The same object is registered as all three
 * listeners. The constructors and the callbacks share the mediaPlayer field, and the callbacks set
 * it to null once the player is released. No playback control is exposed, so a caller only keeps a
 * reference to the object.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import ir.sybevio.dolphinenglishdic.Settings;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

public class AutoMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;

    /**
     * A null descriptor leaves mediaPlayer null and nothing plays. The descriptor's offset and
     * length limit playback to that slice of the shared file.
     */
    public AutoMediaPlayer(final FilePack.PackFileDescriptor fileDescriptor) {
        if (fileDescriptor != null) {
            mediaPlayer = createDefaultMediaPlayer();
            try {
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getOffset(), fileDescriptor.getLength());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Releases the player here, because apart from this catch only onCompletion and
                // onError release it.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * An empty or null url creates no player. The url first passes through
     * Settings.replaceLocalhost, which replaces "localhost" while its debug flag is on.
     */
    public AutoMediaPlayer(String urlString) {
        if ($.notEmpty(urlString)) {
            mediaPlayer = createDefaultMediaPlayer();
            try {
                String url = Settings.replaceLocalhost(urlString);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                Log.v(this.getClass().getSimpleName(), "load url : " + url);
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private MediaPlayer createDefaultMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        return mp;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            Log.v(this.getClass().getSimpleName(), "prepared");
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            mp.release();
        } catch (Exception e) {
        }
        mediaPlayer = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            mp.release();
        } catch (Exception e) {
        }
        mediaPlayer = null;
        return false;
    }
}
