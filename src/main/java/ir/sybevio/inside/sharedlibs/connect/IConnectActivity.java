/*
 * Callbacks a host activity implements for connection results: login and signup outcomes, errors,
 * product queries, server messages and received products, plus runOnUiThread for handing work to
 * the UI thread.
 */
package ir.sybevio.inside.sharedlibs.connect;

import java.util.HashMap;

import org.json.JSONObject;

public interface IConnectActivity {

    void onLoginSuccessful(String session);

    void onInvalidCredential();

    void onUserDuplicate(String address);

    void onUserWrong(String address);

    void onUserNotActivated(String address);

    void onSignup(String email);
    
    void onConnectionError(int errorCode);

    void onBadResponse(int errorCode);

    void runOnUiThread(Runnable runnable);

    void onQueryProductsReceived(JSONObject products);

    void onMessageReceived(String message, HashMap<String, String> args);

    void productReceived(Product registered, Product zip);
}
