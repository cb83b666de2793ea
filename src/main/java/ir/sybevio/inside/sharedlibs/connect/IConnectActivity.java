package ir.sybevio.inside.sharedlibs.connect;

import java.util.HashMap;

import org.json.JSONObject;

public interface IConnectActivity {

    void onLoginSuccessful(String d);

    void onInvalidCredential();

    void onUserDuplicate(String message);

    void onUserWrong(String username);

    void onUserNotActivated(String d);

    void onSignup(String email);
    
    void onConnectionError(int ret);

    void onBadResponse(int ret);

    void runOnUiThread(Runnable runnable);

    void onQueryProductsReceived(JSONObject o);

    void onMessageReceived(String event, HashMap<String, String> o);

    void productReceived(Product registered, Product zip);
}
