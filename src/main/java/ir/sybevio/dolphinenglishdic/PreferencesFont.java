/*
 * Keeps one font-size choice per kind of text in the app's default SharedPreferences and turns it
 * back into a size constant. The Type given at construction picks the preference key through
 * getPrefString, and both the getter and the setter use that key. Values are stored as enum
 * constant names. Both size enums use the same five names, so a stored name parses into whichever
 * enum the current Type reads.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesFont {

    /**
     * Chooses the key and the enum an instance uses: DIC maps to FONT_STYLE_DIC and DicSizes, and
     * WORD maps to FONT_STYLE_WORD and WordSizes.
     */
    public enum Type {
        DIC, WORD
    }

    private final Context context;
    private Type type;

    public PreferencesFont(Context context, Type type) {
        this.context = context;
        this.type = type;
    }

    protected SharedPreferences open() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected SharedPreferences.Editor edit() {
        return open().edit();
    }

    /**
     * Parses the stored name with valueOf and falls back to Medium when the key is absent, so a
     * WORD instance with nothing saved returns WordSizes.Medium. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    public Sizes getFontStyle() {
        return (type == Type.DIC) ? DicSizes.valueOf(open().getString(getPrefString(), DicSizes.Medium.name())) :
                WordSizes.valueOf(open().getString(getPrefString(), WordSizes.Medium.name()));
    }

    public void setFontStyle(DicSizes style) {
        // commit writes synchronously, so a getFontStyle call made right after this one reads the
        // new name.
        edit().putString(getPrefString(), style.name()).commit();
    }

    public String getPrefString() {
        String prefString = "";
        switch (type){
            case DIC:prefString = FONT_STYLE_DIC;break;
            case WORD:prefString = FONT_STYLE_WORD;break;
        }
        return prefString;
    }

    public final static String FONT_STYLE_DIC = "dic_font_size";
    public final static String FONT_STYLE_WORD = "word_font_size";

    /**
     * Common view of both size enums, in which each constant pairs a style resource id with a
     * display title.
     */
    public interface Sizes {
        public int getResId();

        public String getTitle();
    }

    public enum DicSizes implements Sizes {
        Small(R.style.DicSizes_Small, "Small"),
        Medium(R.style.DicSizes_Medium, "Medium"),
        Large(R.style.DicSizes_Large, "Large"),
        VeryLarge(R.style.DicSizes_VeryLarge, "VeryLarge"),
        ExtraLarge(R.style.DicSizes_ExtraLarge, "ExtraLarge");

        private int resId;
        private String title;

        @Override
        public int getResId() {
            return resId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        DicSizes(int resId, String title) {
            this.resId = resId;
            this.title = title;
        }

    }

    public enum WordSizes implements Sizes {
        Small(R.style.WordSizes_Small, "Small"),
        Medium(R.style.WordSizes_Medium, "Medium"),
        Large(R.style.WordSizes_Large, "Large"),
        VeryLarge(R.style.WordSizes_VeryLarge, "VeryLarge"),
        ExtraLarge(R.style.WordSizes_ExtraLarge, "ExtraLarge");

        private int resId;
        private String title;

        @Override
        public int getResId() {
            return resId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        WordSizes(int resId, String title) {
            this.resId = resId;
            this.title = title;
        }

    }
}
