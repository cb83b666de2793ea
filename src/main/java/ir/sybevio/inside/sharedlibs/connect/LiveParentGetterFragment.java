/*
 * Gives access to the Activity that an implementer currently belongs to.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;

public interface LiveParentGetterFragment {
    Activity getCurrentActivity();
}
