/*
 * Robolectric tests that a note typed on a word page is saved, by the save button or by the note
 * field losing focus, and shown again when the word reopens or the activity is recreated. A note
 * belongs to its dictionary: after action_switch the same word shows an empty note. open backs out
 * of any shown WordFragment before showing the next word, and run is kept as an ActivityController
 * so recreate can be tested.
 */
package ir.sybevio.dolphinenglishdic;

import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** Notes on a word page. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private ActivityController<MainActivity> run;

    @Before
    public void setUp() throws Exception {
        DicRun.dictionaries();
        run = DicRun.start(null);
    }

    @Test
    public void noteSavedByTheButtonIsShownAgainInItsDictionaryOnly() {
        open("apple");
        EditText edit = (EditText) run.get().findViewById(R.id.note_edit);
        edit.requestFocus();
        View save = run.get().findViewById(R.id.save_button);
        // The save button shows once the note field has focus and hides after the save.
        assertEquals(View.VISIBLE, save.getVisibility());
        edit.setText("red or green");
        save.performClick();
        DicRun.idle();
        assertEquals(View.GONE, save.getVisibility());

        open("apple");
        assertEquals("red or green", DicRun.text(run.get(), R.id.note_edit));
        // The note is still shown after the activity is recreated.
        run.recreate();
        DicRun.idle();
        assertEquals("red or green", DicRun.text(run.get(), R.id.note_edit));
        // Switching dictionaries on the same word shows an empty note, since it was saved only for
        // the first dictionary.
        DicRun.menu(run.get(), R.id.action_switch);
        assertEquals("", DicRun.text(run.get(), R.id.note_edit));
    }

    @Test
    public void focusLossSavesAndAnUnchangedNoteIsNotWrittenAgain() {
        open("able");
        EditText edit = (EditText) run.get().findViewById(R.id.note_edit);
        edit.requestFocus();
        edit.setText("can");
        // Moving focus away saves the note with no button press.
        run.get().findViewById(R.id.some_container).requestFocus();
        DicRun.idle();
        File notes = new File(run.get().getFilesDir(), "notes_oxford.db");
        // A fixed old modification time, so any rewrite of the file would change it.
        notes.setLastModified(1000000L);

        open("able");
        assertEquals("can", DicRun.text(run.get(), R.id.note_edit));
        run.get().findViewById(R.id.note_edit).requestFocus();
        run.get().findViewById(R.id.save_button).performClick();
        DicRun.idle();
        // Saving the unchanged note left the time as set, so the file was not written.
        assertEquals(1000000L, notes.lastModified());
    }

    private void open(String word) {
        // A word page is left with Back first, so each showWord starts from the list.
        if (run.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof WordFragment) {
            run.get().onBackPressed();
            DicRun.idle();
        }
        run.get().showWord(word);
        DicRun.idle();
    }
}
