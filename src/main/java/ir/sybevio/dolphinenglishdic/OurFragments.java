/*
 * Contract for MainActivity's fragments: which fragment is attached, a back-press hook, and the
 * dictionary language shown.
 */
package ir.sybevio.dolphinenglishdic;

public interface OurFragments {
    MainActivity.AttachedFragment whichFragment();

    boolean onBackPressed();

    DatabaseWrapper.Dictionaries getLanguage();
}
