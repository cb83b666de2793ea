/*
 * Plays, or opens as a stream, a word's pronunciation clip from a local audio pack. playSound
 * looks the word up through DicWrapper and picks the American or British voice field by the accent
 * given at construction. It passes the first voice name to playSoundFile, which takes the clip
 * from a pack chosen by the same accent and plays it through AutoMediaPlayer. getSoundFile returns
 * the same clip as a stream. DicSoundOnline uses the no-argument constructor and overrides the
 * three public methods.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.support.annotation.NonNull;
import android.util.Log;

import ir.sybevio.dolphinenglishdic.Accent;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePack;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DicSound {

    protected static final String AUDIO_PREFIX = "sound/";
    protected static final String AUDIO_POSTFIX = ".aac";

    private FilePack filePack;

    /**
     * Holds the latest player so it stays referenced while it plays; each new clip replaces it.
     */
    AutoMediaPlayer media;
    private DicWrapper dicWrapper;
    private Accent accent;

    protected DicSound() {
    }

    public DicSound(DicWrapper dicWrapper, Accent accent) throws FileNotFoundException {
        this.dicWrapper = dicWrapper;
        this.accent = accent;
        String packname;
        // The accent fixes the pack for the object's lifetime: "audioam" for American and
        // "audiobr" otherwise.
        packname = (accent == Accent.AMERICAN ? "audioam" : "audiobr");
        filePack = new FilePack("",packname);

    }

    public void playSound(String word){
        DicItem item = dicWrapper.getByWord(word);
        if (item != null) {
            String voiceFile;
            if (accent == Accent.AMERICAN) {
                voiceFile = item.getVoice_am();
            }else {
                voiceFile = item.getVoice_br();
            }
            if (!$.empty(voiceFile)) {
                // A voice field may list several names separated by "|", and only the first is
                // played, so "hello_1|hello_2" gives "hello_1". If there is no "|", or the field
                // starts with "|" (pos 0), the whole field is used.
                int pos = voiceFile.indexOf("|");
                if (pos > 0) {
                    voiceFile = voiceFile.substring(0, pos);
                }
                playSoundFile(voiceFile);
            }
        }
    }

    public void playSoundFile(String voiceFile) {
        if ($.notEmpty(voiceFile)) {
            try {
                Log.v("DicSound",voiceFile);
                // The entry name is "sound/" + name + ".aac", so "hello_1" is looked up as
                // "sound/hello_1.aac".
                FilePack.PackFileDescriptor descriptor = filePack.getFile(AUDIO_PREFIX + voiceFile + AUDIO_POSTFIX);
                media = new AutoMediaPlayer(descriptor);
                // The player has its own copy of the descriptor once its source is set.
                if (descriptor != null)
                    descriptor.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for an empty name, or when reading the pack throws IOException.
     */
    public InputStream getSoundFile(@NonNull String voiceFile) {
        InputStream inputStream = null;
        if ($.notEmpty(voiceFile)) {
            try {
                Log.v("DicSound",voiceFile);
                inputStream = filePack.getFilePackedStream(AUDIO_PREFIX + voiceFile + AUDIO_POSTFIX);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }


}
