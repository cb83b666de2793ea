/*
 * Drives the settings screen from the main menu and checks that font size and inline search
 * choices reach the word list, the word page and PreferencesFont. The settings helper follows the
 * activity lifecycle: it stops MainActivity, runs SettingsActivity with the started intent and
 * clicks rows and dialog entries. It then finishes SettingsActivity and restarts MainActivity so
 * the changes apply on return. A second test reads each font style's size attribute from a theme
 * to check that the stored names map to matching, increasing sizes.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ir.sybevio.dolphinenglishdic.PreferencesFont.DicSizes;
import ir.sybevio.dolphinenglishdic.PreferencesFont.WordSizes;

import static ir.sybevio.dolphinenglishdic.TestPacks.menu;
import static ir.sybevio.dolphinenglishdic.TestPacks.row;
import static ir.sybevio.dolphinenglishdic.TestPacks.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file, where the settings screen stores dic_font_size, word_font_size
     * and inline_search.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** From the menu to the settings: clicks rows (and the list entry to pick, or -1), goes back. */
    private void settings(ActivityController<MainActivity> main, int... rowAndEntry) {
        menu(main.get()).performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(),
                intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        // Leaves MainActivity paused and stopped, as Android would while SettingsActivity covers
        // it.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = (ListView) settings.getFragmentManager().getFragments().get(0).getView()
                .findViewById(android.R.id.list);
        // rowAndEntry holds pairs: a row position, then the entry to pick in the dialog that row
        // opens, or -1 for a row whose click alone changes the value. For 0, 2, 1, 4, 2, -1 this
        // clicks row 0 then entry 2, row 1 then entry 4, then row 2.
        for (int i = 0; i < rowAndEntry.length; i += 2) {
            list.performItemClick(null, rowAndEntry[i], rowAndEntry[i]);
            settle();
            if (rowAndEntry[i + 1] >= 0) {
                ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
                entries.performItemClick(entries.getAdapter().getView(rowAndEntry[i + 1], null, entries),
                        rowAndEntry[i + 1], rowAndEntry[i + 1]);
                settle();
            }
        }
        settings.finish();
        main.restart().resume();
        settle();
    }

    @Test
    public void settingsSetTheFontSizesAndInlineSearch() throws Exception {
        for (int index = 0; index < 2; index++)
            TestDictionaries.write(app, index,
                    TestDictionaries.item(1, "apple", "noun", "", "", "a fruit"),
                    TestDictionaries.item(2, "avocado", "noun", "", "", "a fruit"));
        ActivityController<MainActivity> controller = DicRun.start(null);
        MainActivity main = controller.get();

        // list font: Large (entry 2), word font: ExtraLarge (entry 4), inline search on
        settings(controller, 0, 2, 1, 4, 2, -1);
        // Entries 2 and 4 of the lists store Large and ExtraLarge, and the row 2 toggle stores
        // true for inline search.
        assertEquals("Large ExtraLarge true", prefs.getString("dic_font_size", null) + " "
                + prefs.getString("word_font_size", null) + " " + prefs.getBoolean("inline_search", false));
        assertEquals(22f, ((TextView) row(main, "apple").findViewById(R.id.item)).getTextSize(), 0.1);

        ((SearchView) menu(main).findItem(R.id.action_search).getActionView()).setQuery("cad", false);
        settle();
        // With inline search on, the query typed into the toolbar's search view filters the list:
        // "cad" keeps only avocado.
        assertNull(row(main, "apple"));
        assertNotNull(row(main, "avocado"));

        row(main, "avocado").findViewById(R.id.button).performClick();
        settle();
        // The word page header takes the ExtraLarge word size chosen above, not the list's Large.
        assertEquals(30f, ((TextView) main.findViewById(R.id.words_header)).getTextSize(), 0.1);

        // word font: Small, chosen while the word page shows
        settings(controller, 1, 0);
        // The word page, open during the change, shows the Small size after returning.
        assertEquals(14f, ((TextView) main.findViewById(R.id.words_header)).getTextSize(), 0.1);
    }

    /**
     * Applies the style to the shared theme with force set, so each call overrides attributes left
     * by earlier styles. It then reads one dimension attribute in pixels, giving 0 if the style
     * leaves it unset, and recycles the TypedArray.
     */
    private static float size(Resources.Theme theme, int style, int attr) {
        theme.applyStyle(style, true);
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        float size = array.getDimension(0, 0);
        array.recycle();
        return size;
    }

    @Test
    public void fontNamesMapToTheirStyles() {
        PreferencesFont dic = new PreferencesFont(app, PreferencesFont.Type.DIC);
        PreferencesFont word = new PreferencesFont(app, PreferencesFont.Type.WORD);
        assertEquals(DicSizes.Medium, dic.getFontStyle());
        assertEquals(WordSizes.Medium, word.getFontStyle());
        Resources.Theme theme = app.getResources().newTheme();
        float last = 0;
        // each name the settings list stores: a style of that size, the same for both pages
        for (String name : app.getResources().getStringArray(R.array.pref_font_size_values)) {
            // setFontStyle on the WORD instance takes a DicSizes value, yet stores its name under
            // word_font_size and reads back the WordSizes constant of the same name.
            word.setFontStyle(DicSizes.valueOf(name));
            assertEquals(name, prefs.getString("word_font_size", null));
            assertEquals(WordSizes.valueOf(name), word.getFontStyle());
            dic.setFontStyle(DicSizes.valueOf(name));
            float dicSize = size(theme, dic.getFontStyle().getResId(), R.attr.dicTextSize);
            assertEquals(dicSize, size(theme, word.getFontStyle().getResId(), R.attr.wordTextSize), 0.1);
            // Sizes must grow strictly in the order of R.array.pref_font_size_values.
            assertTrue(name, dicSize > last);
            last = dicSize;
        }
        // Setting the word type leaves the dic type at the last name set in the loop, ExtraLarge,
        // so the two types keep separate keys.
        word.setFontStyle(DicSizes.Small);
        assertEquals(DicSizes.ExtraLarge, dic.getFontStyle());
    }
}
