/*
 * Maps an icon key to its glyph character and to the Typeface of the Iconify font that holds it.
 * Typeface lookups go through a static LRU cache of ten entries keyed by the icon string, so a
 * repeated key skips the Iconify search. getIconChar is not cached and returns 0 when
 * $.empty(icon) holds or Iconify finds no icon.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.Iconify;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

public class IconTypeFace {

    private static LruCache<String, Typeface> typefacesForIcon = new LruCache<>(10);


    public static char getIconChar(String icon) {
        char character = 0;
        if (!$.empty(icon)) {
            Icon iconFont = Iconify.findIconForKey(icon);
            if (iconFont != null)
                character = iconFont.character();
        }
        return character;
    }

    public static Typeface getIconTypeface(String icon) {
        if ($.empty(icon)) return null;
        Typeface typeface = typefacesForIcon.get(icon);
        if (typeface == null) {
            Icon iconFont = Iconify.findIconForKey(icon);
            if (iconFont != null) {
                typeface = Iconify.findTypefaceOf(iconFont).getTypeface(AppBase.getAppContext());
                // A key with no icon is never stored, so each call for it searches again and
                // returns null.
                typefacesForIcon.put(icon, typeface);
            }
        }
        return typeface;
    }
}
