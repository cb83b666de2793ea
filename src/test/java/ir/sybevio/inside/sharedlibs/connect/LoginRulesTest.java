/*
 * Tests the login and sign-up rules of ActivationActivity, reusing ActivationTest's helpers and
 * server setup. answerWith points Connectivity.url_app at a plain HTTP server that returns one
 * fixed JSON body, for responses the main server does not give. The wait helpers poll through
 * ActivationTest.waitFor until a view shows, a button is enabled again once its request ends, or
 * the activity finishes. Tests cover field checks and number normalising, sign-up results by phone
 * and mail, failed logins, and a stored session.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ir.sybevio.inside.sharedlibs.R;
import standin.VendorAppServer;

import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.click;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.dialogText;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.login;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.start;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.startAndTrust;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.step;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.type;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.waitFor;
import static ir.sybevio.inside.sharedlibs.connect.ActivationTest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    VendorAppServer server;
    SSLSocketFactory defaultFactory;
    Application app;
    /**
     * The fixed-answer server, or null when none is running.
     */
    HttpServer other;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new VendorAppServer();
        defaultFactory = startAndTrust(server);
    }

    @After
    public void stopServer() {
        server.stop();
        // stop(0) closes the server without waiting for exchanges in progress.
        if (other != null)
            other.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    // a server that gives every app call the same answer, for answers the stand-in never gives
    void answerWith(final String json) throws IOException {
        // Any earlier fixed-answer server is stopped before a new one replaces it.
        if (other != null)
            other.stop(0);
        // Port 0 on the loopback address lets the system pick a free port, which is read back for
        // the URL below.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = json.getBytes("UTF-8");
                // The length is the UTF-8 byte count, so non-ASCII JSON is sent whole.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        other.start();
        // Only url_app is redirected here; loginAnswers later calls Connectivity.init to return to
        // the main server.
        Connectivity.url_app = "http://127.0.0.1:" + other.getAddress().getPort() + "/app/";
    }

    Intent loginOnly() {
        // Limiting the flow to the login step gives a two-step stepper and makes a successful
        // login finish with RESULT_LOGGED.
        return new Intent(app, ActivationActivity.class)
                .putExtra(ActivationActivity.ARG_MAX_STEP, ActivationActivity.STEP_LOGIN);
    }

    static void waitShown(final ActivationActivity activity, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    static void waitEnabled(final ActivationActivity activity, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).isEnabled();
            }
        });
    }

    static void waitFinished(final ActivationActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    static CharSequence error(ActivationActivity activity, int id) {
        // The error that the form set on the field, or null when the field passed.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void addressAndPasswordAreCheckedBeforeLogin() throws Exception {
        server.addUser("09121234567", "pw");
        ActivationActivity activity = start(loginOnly());
        assertEquals("Step 1 of 2", step(activity));
        click(activity, R.id.signin_button);
        // An empty value, an address without a dotted domain, an 11-digit number without a leading
        // 0, and a doubled @ must each set the address error and leave the button usable.
        for (String address : new String[]{"", "reader@example", "91212345678", "reader@@example.com"}) {
            type(activity, R.id.email, address);
            type(activity, R.id.password, "pw");
            click(activity, R.id.signin_button);
            assertEquals(address, app.getString(R.string.error_invalid_email), error(activity, R.id.email));
            assertTrue(activity.findViewById(R.id.signin_button).isEnabled());
        }
        type(activity, R.id.email, "reader@example.com");
        type(activity, R.id.password, "");
        click(activity, R.id.signin_button);
        // Once the address is valid, only the password error shows.
        assertNull(error(activity, R.id.email));
        assertEquals(app.getString(R.string.error_invalid_password), error(activity, R.id.password));
        assertTrue(activity.findViewById(R.id.signin_button).isEnabled());

        // spaces go and the leading 0 is added, in the field and in what the server gets
        type(activity, R.id.email, " 912 123 4567");
        type(activity, R.id.password, "pw");
        click(activity, R.id.signin_button);
        assertEquals("09121234567", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        waitFinished(activity);
        // Login-only mode finishes with RESULT_LOGGED and stores the normalised number as the
        // user.
        assertEquals(ActivationActivity.RESULT_LOGGED, shadowOf(activity).getResultCode());
        assertEquals("09121234567", new User(app).getUser());
    }

    @Test
    public void signupAnswers() throws Exception {
        server.addUser("reader@example.com", "pw");
        ActivationActivity byPhone = start(loginOnly());
        // The first click switches the form to sign-up, and the second sends it.
        click(byPhone, R.id.signup_button);
        type(byPhone, R.id.email, "9121112222");
        click(byPhone, R.id.signup_button);
        waitShown(byPhone, R.id.login_information);
        assertEquals(app.getString(R.string.signup_ok_sms),
                ((TextView) byPhone.findViewById(R.id.login_information)).getText().toString());
        // The server received the number with its leading 0 added, the same rule that login uses.
        assertNotNull(server.getSentPassword("09121112222"));

        ActivationActivity activity = start(loginOnly());
        click(activity, R.id.signup_button);
        assertEquals(View.GONE, activity.findViewById(R.id.password_container).getVisibility());
        type(activity, R.id.email, "not an address");
        click(activity, R.id.signup_button);
        // An invalid address keeps the button enabled and sends nothing, so no password exists
        // even for its spaceless form.
        assertTrue(activity.findViewById(R.id.signup_button).isEnabled());
        assertNull(server.getSentPassword("notanaddress"));

        type(activity, R.id.email, "reader@example.com");
        click(activity, R.id.signup_button);
        // The button coming back enabled marks the end of the request.
        waitEnabled(activity, R.id.signup_button);
        assertEquals(app.getString(R.string.error_duplicate_email), error(activity, R.id.email));

        type(activity, R.id.email, "new@example.com");
        click(activity, R.id.signup_button);
        waitShown(activity, R.id.login_information);
        TextView information = (TextView) activity.findViewById(R.id.login_information);
        assertEquals(app.getString(R.string.signup_ok_email), information.getText().toString());
        // the mailed password logs the new address in
        type(activity, R.id.password, server.getSentPassword("new@example.com"));
        click(activity, R.id.signin_button);
        waitFinished(activity);
        assertEquals(ActivationActivity.RESULT_LOGGED, shadowOf(activity).getResultCode());
        assertEquals("new@example.com", new User(app).getUser());

    }

    @Test
    public void loginAnswers() throws Exception {
        server.addUser("reader@example.com", "secret");
        ActivationActivity activity = start(new Intent(app, ActivationActivity.class));
        login(activity, "reader@example.com", "wrong");
        // A wrong password brings up the invalid-login dialog and clears the password field.
        waitEnabled(activity, R.id.signin_button);
        assertTrue(dialogText().startsWith(app.getString(R.string.dialog_invalid_login_title) + "|"
                + app.getString(R.string.dialog_invalid_login_text) + "|"));
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A 'message' result shows a dialog whose title comes from message_args.title and whose
        // text comes from message.
        answerWith("{\"result\":\"message\",\"message\":\"Update the app\","
                + "\"message_args\":{\"title\":\"New version\",\"type\":\"error\"}}");
        type(activity, R.id.password, "secret");
        click(activity, R.id.signin_button);
        waitEnabled(activity, R.id.signin_button);
        assertTrue(dialogText().startsWith("New version|Update the app|"));
        ShadowDialog.getLatestDialog().dismiss();

        // "logged" without a session is a bad response: the form comes back, nothing is stored
        answerWith("{\"result\":\"logged\"}");
        click(activity, R.id.signin_button);
        waitEnabled(activity, R.id.signin_button);
        // The stored user stays logged out, and no toast appears.
        assertFalse(new User(app).logged());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the fixed server gone the call cannot connect, which gives the connection-error
        // toast and no dialog.
        other.stop(0);
        other = null;
        click(activity, R.id.signin_button);
        waitEnabled(activity, R.id.signin_button);
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogText());

        // a session the server no longer knows sends the product step back to the login step
        Connectivity.init(server.getDomain());
        new User(app).logBySession("reader@example.com", "stale");
        ActivationActivity again = start(new Intent(app, ActivationActivity.class));
        waitForPage(again, LoginFragment.class);
        // The rejected session is dropped from storage.
        assertFalse(new User(app).logged());
    }

    @Test
    public void aNumberWithItsPlusIsSentAsTyped() throws Exception {
        ActivationActivity activity = start(loginOnly());
        click(activity, R.id.signup_button);
        // A number with a leading plus is kept as typed, with no 0 added.
        type(activity, R.id.email, "+9121112222");
        click(activity, R.id.signup_button);
        waitShown(activity, R.id.login_information);
        String password = server.getSentPassword("+9121112222");
        assertNotNull(password);

        ActivationActivity again = start(loginOnly());
        login(again, "+9121112222", password);
        assertEquals("+9121112222", ((EditText) again.findViewById(R.id.email)).getText().toString());
        waitFinished(again);
        assertEquals("+9121112222", new User(app).getUser());
    }

    @Test
    public void aStoredSessionDecides() throws Exception {
        final ActivationActivity activity = start(loginOnly());
        // no session: no query goes out, and the caller is told so
        assertFalse(new Connectivity(activity, new LiveParentGetterFragment() {
            @Override
            public android.app.Activity getCurrentActivity() {
                return activity;
            }
        }).queryActivated());

        // already logged in: login-only mode answers at once
        new User(app).logBySession("reader@example.com", "session");
        ActivationActivity logged = start(loginOnly());
        // The activity finishes during setup, without waiting on any request.
        assertTrue(logged.isFinishing());
        assertEquals(ActivationActivity.RESULT_LOGGED, shadowOf(logged).getResultCode());
    }
}
