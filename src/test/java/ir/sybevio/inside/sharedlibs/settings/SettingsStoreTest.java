/*
 * Covers SettingsRealm options, User sessions and Activation, all persisted through Realm in the
 * Robolectric app. Options can return a default with or without storing it, and booleans are
 * parsed from stored text. A User logs in from a session, derives a daily MD5 token, and logs out.
 * Activation registers products keyed by pid, merges their file lists by name, and reports those
 * without a key. The stored ProductModel rows are then read back to confirm the merge.
 */
package ir.sybevio.inside.sharedlibs.settings;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import io.realm.Realm;
import ir.sybevio.inside.sharedlibs.connect.Activation;
import ir.sybevio.inside.sharedlibs.connect.Product;
import ir.sybevio.inside.sharedlibs.connect.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Options in the settings store, the user's session, registered products and their licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void optionsDefaultSetFirstBooleanAndRemove() {
        // With the last flag false, the default is returned and not stored, so a null default then
        // gives null.
        assertEquals("d", SettingsRealm.getOption(context, "k", "d", false));
        assertNull(SettingsRealm.getOption(context, "k", null, false));
        // With the flag true the default is stored, so a later default of other is ignored.
        assertEquals("first", SettingsRealm.getOption(context, "k", "first", true));
        assertEquals("first", SettingsRealm.getOption(context, "k", "other", true));
        SettingsRealm.setOption(context, "k", "v");
        assertEquals("v", SettingsRealm.getOption(context, "k", null, false));
        SettingsRealm.removeOption(context, "k");
        assertEquals("d", SettingsRealm.getOption(context, "k", "d", false));

        // A null default with storing gives null.
        assertNull(SettingsRealm.getOptionBoolean(context, "b", null, true));
        // This default is not stored, so true comes back; the false stored next then wins over a
        // true default.
        assertTrue(SettingsRealm.getOptionBoolean(context, "b", true, false));
        assertFalse(SettingsRealm.getOptionBoolean(context, "b", false, true));
        assertFalse(SettingsRealm.getOptionBoolean(context, "b", true, false));
        SettingsRealm.setOption(context, "b", "true");
        assertTrue(SettingsRealm.getOptionBoolean(context, "b", false, false));
        // Only the text true reads as true, so yes gives false.
        SettingsRealm.setOption(context, "b", "yes");
        assertFalse(SettingsRealm.getOptionBoolean(context, "b", true, false));
        // A null context gives a null realm instead of throwing.
        assertNull(SettingsRealm.getRealm2(null));
    }

    @Test
    public void userLogsInBySessionWithADailyTokenAndLogsOut() throws Exception {
        // A fresh user is not logged in, and its token is the empty string, not null.
        User user = new User(context);
        assertFalse(user.logged());
        assertEquals("", user.getLoginToken());

        // The session is persisted, so a second User instance sees it.
        user.logBySession("a@example.com", "S1");
        User again = new User(context);
        assertTrue(again.logged());
        assertEquals("a@example.com", again.getUser());
        // The token is the MD5 of the UTC year and day of year as decimal digits run together,
        // followed by the user and the session, written as 32 hex digits with leading zeros.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("" + c.get(Calendar.YEAR)
                + c.get(Calendar.DAY_OF_YEAR) + "a@example.com" + "S1").getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), again.getLoginToken());

        // An empty user with a session stays logged in, but its user is null and its token is
        // empty.
        user.logBySession("", "S2");
        assertTrue(user.logged());
        assertNull(user.getUser());
        assertEquals("", user.getLoginToken());

        // Logout clears the session.
        user.logout();
        assertFalse(user.logged());
        assertNull(user.getSessionID());
    }

    @Test
    public void registerUpdatesByPidAndFileAndAProductWithoutAKeyIsUnlicensed() {
        // A fresh store has nothing unlicensed.
        Activation activation = Activation.Builder(context);
        assertFalse(activation.isAnyUnlicensed());
        assertEquals(Collections.emptyList(), activation.getUnlicensedIdList());

        // An empty key marks a product unlicensed, and register hands back the same object it was
        // given.
        Product free = new Product("FREE", 1, null, "");
        free.addFileItem("data.pack", "h1", 1);
        assertTrue(activation.register(free) == free);
        Product paid = new Product("PAID", 1, null, "CODE");
        paid.addFileItem("paid.pack", "h2", 1);
        activation.register(paid);
        assertTrue(activation.isAnyUnlicensed());
        assertEquals(Collections.singletonList("FREE"), activation.getUnlicensedIdList());

        // Registering pid FREE again updates that product instead of adding a row, and its key
        // licenses it.
        Product bought = new Product("FREE", 2, null, "CODE2");
        bought.addFileItem("data.pack", "h3", 2);
        bought.addFileItem("data.pdb", "h4", 1);
        activation.register(bought);
        assertFalse(activation.isAnyUnlicensed());
        assertEquals(Collections.emptyList(), activation.getUnlicensedIdList());

        Realm realm = SettingsRealm.getRealm2(context);
        assertEquals(2, realm.where(ProductModel.class).findAll().size());
        Product stored = new Product(realm.where(ProductModel.class).equalTo("pid", "FREE").findFirst());
        realm.close();
        assertEquals(Integer.valueOf(2), stored.getVersion());
        assertEquals("CODE2", stored.getKey());
        // Files merge by name: data.pack takes version 2, and data.pdb is added after it.
        assertEquals(2, stored.getFiles().size());
        assertEquals("data.pack", stored.getFiles().get(0).filename);
        assertEquals(2, stored.getFiles().get(0).version);
        assertEquals("data.pdb", stored.getFiles().get(1).filename);
    }
}
