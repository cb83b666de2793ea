/*
 * Checks that the pronunciation buttons on the word list and the word page play voices through
 * Robolectric's MediaPlayer. Setup writes two small dictionaries, and each test then either packs
 * voices into the audio files with TestPacks or leaves them out. TestPacks.device has to run
 * before any click so that its listener records every player the app creates. Without packs, the
 * tests drive the dialog that offers the download page or online playing, and check that the
 * online choice survives recreation.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static ir.sybevio.dolphinenglishdic.TestPacks.menu;
import static ir.sybevio.dolphinenglishdic.TestPacks.playing;
import static ir.sybevio.dolphinenglishdic.TestPacks.sound;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {

    /**
     * Base of the online sources: the third test registers it plus "am/<voice>.aac" and
     * "br/<voice>.aac" as the sources the device can play.
     */
    private static final String ONLINE = "http://sounds.example/products/ENDIC/audio/";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void dictionaries() throws Exception {
        // Both dictionary files, index 0 and 1, get the same two entries. Apple has two American
        // voices joined by '|' and one British voice, while avocado names an American voice that
        // no pack holds and has an empty British one.
        for (int index = 0; index < 2; index++)
            TestDictionaries.write(app, index,
                    TestDictionaries.item(1, "apple", "noun", "apple_us1|apple_us2", "apple_uk", "a fruit"),
                    TestDictionaries.item(2, "avocado", "noun", "ghost", "", "a fruit"));
    }

    private List<ShadowMediaPlayer> startWithPacks() throws Exception {
        // Index 2 gets both American voices and index 4 the British one; players resolve only the
        // three sounds registered on the next line.
        TestPacks.write(app, 2, "apple_us1", "apple_us2");
        TestPacks.write(app, 4, "apple_uk");
        List<ShadowMediaPlayer> players = TestPacks.device(sound("apple_us1"), sound("apple_us2"), sound("apple_uk"));
        main = DicRun.start(null).get();
        return players;
    }

    private void click(String word, int button) {
        // Finds the list row showing the word and clicks one of its buttons: R.id.talk plays the
        // American voice, R.id.talk_2 the British one, and R.id.button opens the word page.
        TestPacks.row(main, word).findViewById(button).performClick();
    }

    /** Opens the word page; returns its voice buttons. */
    private ViewGroup openWord(String word) {
        click(word, R.id.button);
        DicRun.idle();
        return (ViewGroup) main.findViewById(R.id.words_audio_container);
    }

    @Test
    public void voiceButtonsPlayFromThePacks() throws Exception {
        List<ShadowMediaPlayer> players = startWithPacks();
        // With packs present the download menu entry is hidden; the third test checks the
        // opposite.
        assertFalse(menu(main).findItem(R.id.action_download).isVisible());

        // the list's American button plays the first of the word's American voices
        click("apple", R.id.talk);
        assertEquals(asList(sound("apple_us1")), playing(players));

        // the word page has a button per voice: apple_us1, apple_us2, apple_uk
        openWord("apple").getChildAt(1).findViewById(R.id.talk).performClick();
        // playing() lists the sources of players still STARTED, in creation order, so the first
        // player still counts alongside the new one.
        assertEquals(asList(sound("apple_us1"), sound("apple_us2")), playing(players));
    }

    @Test
    public void eachAccentPlaysFromItsPackAndAMissingVoicePlaysNothing() throws Exception {
        List<ShadowMediaPlayer> players = startWithPacks();

        click("apple", R.id.talk_2);
        // avocado's voice is in no pack
        click("avocado", R.id.talk);
        assertEquals(asList(sound("apple_uk")), playing(players));
        // Avocado's click created no player, so only one exists.
        assertEquals(1, players.size());

        openWord("apple").getChildAt(2).findViewById(R.id.talk).performClick();
        // The word page's third button reuses the British voice, giving a second player on the
        // same source.
        assertEquals(asList(sound("apple_uk"), sound("apple_uk")), playing(players));
    }

    @Test
    public void withoutPacksTheDialogOffersTheDownloadOrOnlinePlaying() throws Exception {
        List<ShadowMediaPlayer> players = TestPacks.device(ONLINE + "am/apple_us1.aac", ONLINE + "br/apple_uk.aac");
        main = DicRun.start(null).get();
        assertTrue(menu(main).findItem(R.id.action_download).isVisible());

        // POSITIVE on the dialog this click opens leads to the download page inside the container.
        click("apple", R.id.talk);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        DicRun.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DownloadFragment);

        ActivityController<MainActivity> controller = DicRun.start(null);
        main = controller.get();
        click("apple", R.id.talk);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // After NEUTRAL chose online playing, this click plays the first American voice from its
        // online source.
        click("apple", R.id.talk);
        assertEquals(asList(ONLINE + "am/apple_us1.aac"), playing(players));

        // the choice is kept with the activity's state: no dialog, the British voice plays
        main = controller.recreate().get();
        DicRun.idle();
        click("apple", R.id.talk_2);
        assertEquals(asList(ONLINE + "am/apple_us1.aac", ONLINE + "br/apple_uk.aac"), playing(players));
    }
}
