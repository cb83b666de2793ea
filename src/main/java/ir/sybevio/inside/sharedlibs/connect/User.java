/*
 * Keeps the signed-in user name and session id as two options in SettingsRealm, under the keys
 * "user" and "session_id", and derives a login token from them. logBySession writes both keys and
 * logout removes both. logged() checks only the session id. getLoginToken joins the UTC year, the
 * UTC day of year, the user and the session, then hashes the result with MD5.calculateMD5.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.settings.SettingsRealm;

import java.util.Calendar;
import java.util.TimeZone;

public class User {

    private static final String TAG = "USERCLASS";
    private static final String USER = "user";
    private static final String SESSION = "session_id";
    private Context context;

    public User(Context context) {
        this.context = context;
    }

    public String getUser() {
        String user = SettingsRealm.getOption(context, USER, null, false);
        // Any stored value that $.notEmpty rejects comes back as null, so callers see one "absent"
        // value.
        return $.notEmpty(user) ? user : null;
    }

    public String getSessionID() {
        return SettingsRealm.getOption(context, SESSION, null, false);
    }

    public boolean logged() {
        return $.notEmpty(getSessionID());
    }

    public void logout() {
        SettingsRealm.removeOption(context, USER);
        SettingsRealm.removeOption(context, SESSION);
    }

    public void logBySession(String user, String sessionID) {
        SettingsRealm.setOption(context, USER, user);
        SettingsRealm.setOption(context, SESSION, sessionID);
    }

    public String getLoginToken() {
        String user = this.getUser();
        String sessionID = this.getSessionID();
        // When either part is missing, the result is an empty string, not null.
        String token = "";
        if ($.notEmpty(user) && $.notEmpty(sessionID)) {
            // A UTC calendar makes the token change at UTC midnight, whatever the device's local
            // time zone is.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String tok = String.valueOf(c.get(Calendar.YEAR)) + String.valueOf(c.get(Calendar.DAY_OF_YEAR)) + user
                    + sessionID;
            token = MD5.calculateMD5(tok);
        }
        return token;
    }
}
