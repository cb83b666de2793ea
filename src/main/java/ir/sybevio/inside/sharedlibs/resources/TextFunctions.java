/*
 * Applies the named text transformations from a placeholder's function list to one value, in the
 * given order.
 */
package ir.sybevio.inside.sharedlibs.resources;

import ir.sybevio.inside.sharedlibs.$;

public class TextFunctions {

    public static String runFunctions(String origin, String[] functions) {
        // Null or empty lists and a null value return the input unchanged.
        if (functions == null || functions.length == 0 || origin == null) {
            return origin;
        }
        for (String function : functions) {

            // Names are matched exactly and case-sensitively, unknown names are skipped, and each
            // step sees the previous one's output, so "5" with plus,plus gives "7".
            switch (function) {
                case "persian_num":
                    origin = $.persianNumber(origin);
                    break;
                case "plus":
                    // A value that is not a base-10 int, such as 7a or one beyond int range, is
                    // left unchanged and the loop goes on.
                    try {
                        int parsed = (Integer.parseInt(origin)) + 1;
                        origin = String.valueOf(parsed);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case "minus":
                    try {
                        int parsed = (Integer.parseInt(origin)) - 1;
                        origin = String.valueOf(parsed);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                // Only the lowercase letters are replaced; uppercase umlauts pass through.
                case "german_clean":
                    origin = origin.replace("ß", "ss");
                    origin = origin.replace("ö", "oe");
                    origin = origin.replace("ä", "ae");
                    origin = origin.replace("ü", "ue");
                    break;
                case "lower":
                    // toLowerCase and toUpperCase without arguments use the default locale.
                    origin = origin.toLowerCase();
                    break;
                case "upper":
                    origin = origin.toUpperCase();
                    break;
                case "underlined":
                    // Only the plain space character is affected, here and in no_space; tabs and
                    // other whitespace stay.
                    origin = origin.replace(" ", "_");
                    break;
                case "no_space":
                case "nospace":
                    origin = origin.replace(" ", "");
                    break;
            }
        }
        return origin;
    }
}
