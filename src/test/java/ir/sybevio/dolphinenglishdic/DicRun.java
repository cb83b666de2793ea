/*
 * Test helpers that write two dictionaries, launch MainActivity through Robolectric and reach into
 * its views by id. A test writes the dictionaries before start so the activity finds data at
 * launch. Every helper that acts on the screen ends by idling the main looper, so work it posted
 * has run before the test asserts.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static ir.sybevio.dolphinenglishdic.TestDictionaries.item;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity started as Android starts it, and its views; two small dictionaries for the pages that show words. */
public class DicRun {

    /** oxford.db: the "a" words, an upper-case word, other words, a word with two entries; database.db: its own. */
    public static void dictionaries() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Index 0 and index 1 pick the two dictionary files. Several meanings hold two parts
        // joined by '|', and one part of speech holds two lines; they are passed to
        // TestDictionaries.item as written.
        TestDictionaries.write(c, 0,
                item(1, "apple", "noun", "apple_am", "apple_br", "a round fruit|an apple a day", "a tree"),
                item(2, "able", "adjective", "able_am", null, "can do it"),
                item(3, "about", "preposition\nadverb", null, null, "on the subject of|apple trees are about here"),
                item(4, "Abacus", "noun", null, null, "a counting frame"),
                item(5, "bat", "noun", null, null, "an animal that flies"),
                item(6, "bank", "noun", null, null, "a place for money"),
                item(7, "bank", "verb", null, null, "to keep money in a bank"));
        TestDictionaries.write(c, 1,
                item(11, "apple", "noun", null, null, "sib"),
                item(12, "zebra", "noun", null, null, "gure khar"));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        Context c = RuntimeEnvironment.getApplication();
        // With no intent given, a launcher MAIN intent is built, as the home screen sends.
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The class name is set on any intent, so a caller's intent needs only its action and
        // extras.
        intent.setClassName(c, MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // runs what those steps posted.
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return run;
    }

    public static void idle() {
        // Runs every task on the paused main looper that is due at the current clock time; delayed
        // tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The word and meta of every row the list lays out, as "word|meta". */
    public static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<String>();
        RecyclerView recycler = recycler(main);
        // An exact 480 by 4000 pixel measure and layout makes the RecyclerView create a child for
        // each row that fits. Rows beyond that height are not reported.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Each row must hold both R.id.item and R.id.row_meta TextViews, or this throws.
            rows.add(((TextView) row.findViewById(R.id.item)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_meta)).getText());
        }
        return rows;
    }

    public static View row(MainActivity main, int index) {
        // Called only for its layout, so the children exist before getChildAt.
        rows(main);
        return recycler(main).getChildAt(index);
    }

    private static RecyclerView recycler(MainActivity main) {
        // The view with id recycler is a container, and the RecyclerView is its first child.
        return (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler)).getChildAt(0);
    }

    public static SearchView searchView(MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.action_bar);
        // The SearchView is the action view of the toolbar's search item, so the options menu must
        // already be inflated.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Opens the search box and types the query, as the user does. */
    public static void search(MainActivity main, String query) {
        SearchView view = searchView(main);
        // Expands the search box first; setQuery with submit false then fires a text change and no
        // submit.
        view.setIconified(false);
        view.setQuery(query, false);
        idle();
    }

    public static void menu(MainActivity main, int id) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.action_bar);
        // Calls onOptionsItemSelected directly instead of clicking the item.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        idle();
    }

    public static WordFragment word(MainActivity main) {
        // Throws ClassCastException when the container shows a page other than a word.
        return (WordFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
