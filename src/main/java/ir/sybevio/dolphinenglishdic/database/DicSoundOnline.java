/*
 * Plays pronunciations from a remote URL instead of the local pack. It picks the voice name the
 * same way DicSound does and turns it into a URL under a base chosen by accent, which
 * AutoMediaPlayer then loads. It is built on DicSound's no-argument constructor, so the inherited
 * pack is never opened. This class keeps its own wrapper, accent and player fields.
 */
package ir.sybevio.dolphinenglishdic.database;

import android.support.annotation.NonNull;
import android.util.Log;

import ir.sybevio.dolphinenglishdic.Accent;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.inside.sharedlibs.$;

import java.io.InputStream;

public class DicSoundOnline extends DicSound {

    private static final String AMERICAN_URL = "am/";
    private static final String BRITISH_URL = "br/";

    /**
     * Shadows DicSound's media field, and only this class's playSoundFile sets it.
     */
    AutoMediaPlayer media;
    private DicWrapper dicWrapper;
    private String urlBase;
    private Accent accent;

    public DicSoundOnline(DicWrapper dicWrapper, Accent accent) {
        this.dicWrapper = dicWrapper;
        this.accent = accent;
        // The base is fixed at construction and ends in "am/" for American and "br/" otherwise.
        this.urlBase = "http://sounds.example/products/ENDIC/audio/" +  (accent == Accent.AMERICAN ? AMERICAN_URL : BRITISH_URL);
    }

    @Override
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
                int pos = voiceFile.indexOf("|");
                if (pos > 0) {
                    voiceFile = voiceFile.substring(0, pos);
                }
                playSoundFile(voiceFile);
            }
        }
    }

    @Override
    public void playSoundFile(String voiceFile) {
        if ($.notEmpty(voiceFile)) {
            Log.v("DicSound",voiceFile);
            media = new AutoMediaPlayer(getUrlForVoice(voiceFile));
        }
    }

    private String getUrlForVoice(String filename) {
        // Appends the name and ".aac" to the base, so "hello_1" under the American accent becomes
        // the American base followed by "hello_1.aac".
        return urlBase + (filename + AUDIO_POSTFIX );
    }

    @Override
    public InputStream getSoundFile(@NonNull String voiceFile) {
        return null;
    }

}
