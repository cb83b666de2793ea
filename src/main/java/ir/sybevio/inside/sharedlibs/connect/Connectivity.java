/*
 * Builds JSON requests for sign-up, sign-in and the active-product query, sends them through the
 * shared Volley queue, and turns each response into a callback run through the current activity's
 * runOnUiThread. Every request body starts from prepareJson, which adds the platform and device id
 * and, conditionally, the stored username and session id. Response handlers first read the result
 * field and let parseCommonInputs deal with the shared invalid and message results, then check
 * their own values; anything unrecognised becomes onBadResponse, while transport failures go
 * through jsonErrorListener to onConnectionError. The activity is looked up again for each
 * callback, with a do-nothing fallback, and the last error code is kept for getError. The static
 * init must set the server URLs before any request is made.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.sybevio.inside.sharedlibs.$;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Connectivity {

    /**
     * Codes stored in error and returned by getError: throwConnectionError records
     * ERROR_CONNECTING, throwBadResponse ERROR_QUERY_BAD_RESPONSE, throwInvalidCredential
     * ERROR_INVALID_CRED, and prepareJson ERROR_JSON_CREATE.
     */
    public static final String ERROR_CONNECTING = "100";
    public static final String ERROR_CHECK = "101";
    public static final String ERROR_CHECK_RESPONSE = "102";
    public static final String ERROR_SIGNIN_BAD_RESPONSE = "103";
    public static final String ERROR_QUERY_BAD_RESPONSE = "104";
    public static final String ERROR_INVALID_CRED = "105";
    public static final String ERROR_SIGNUP_BAD_RESPONSE = "101";
    public static final String ERROR_JSON_CREATE = "20";

    /**
     * Keys and values of the JSON bodies exchanged with the server; the string message serves both
     * as a result value and as the key of the field carrying the message text.
     */
    public static final String JSON_COMMON_PLATFORM = "platform";
    public static final String JSON_COMMON_DEVID = "device_id";
    public static final String JSON_COMMON_USERLOGIN = "username";
    public static final String JSON_COMMON_MESSAGE = "message";
    public static final String JSON_COMMON_MESSAGE_MAIN = "message";
    public static final String JSON_COMMON_MESSAGE_ARGS = "message_args";
    public static final String JSON_COMMON_PASSWORD = "password";
    public static final String JSON_COMMON_SESSIONID = "session_id";
    public static final String JSON_COMMON_RESULT = "result";
    public static final String JSON_OUT_COMMON_RESULT_VALUE_OK = "ok";
    public static final String JSON_OUT_COMMON_RESULT_VALUE_INVALID = "invalid";
    public static final String JSON_OUT_COMMON_RESULT_VALUE_MSG = "message";
    public static final String JSON_SIGNUP_ADDRESS = "address";
    public static final String JSON_OUT_SIGNUP_RESULT_VALUE_CREATED = "created";
    public static final String JSON_OUT_SIGNUP_RESULT_VALUE_EXIST = "exist";
    public static final String JSON_OUT_SIGNUP_RESULT_VALUE_NOTACTIVE = "notactive";
    public static final String JSON_OUT_SIGNUP_RESULT_VALUE_WRONG = "wrong";
    public static final String JSON_OUT_SIGNUP_RESULT_VALUE_ERROR = "error";
    public static final String JSON_QUERY_PRODUCTS = "products";
    public static final String JSON_RESPONSE_SIGNIN_SESSION = "session";
    public static final String JSON_OUT_SIGNIN_RESULT_VALUE_LOGGED = "logged";
    public static final String JSON_OUT_SIGNIN_RESULT_VALUE_INVALID = "invalid";
    public static final String JSON_OUT_SIGNIN_RESULT_VALUE_ERROR = "error";
    private static final String URL_SIGNUP = "signup";
    private static final String URL_QUERY = "query_active";
    private static final String URL_CHECK = "check";
    private static final String URL_LOGIN = "login";
    private static final String TAG = "CONNECTIVITY";
    private static final String PLATFORM_VERSION = "1"; // by default 1 for android
    /**
     * Set only by init: url is the https base built from the domain, and url_app adds app/ for the
     * signup, query_active and login endpoints.
     */
    public static String url;
    public static String url_app;
    public static String domain;
    /**
     * Every callback is empty, runOnUiThread included, so anything routed here while no suitable
     * activity is attached is dropped.
     */
    private static IConnectActivity dummyIConnect;
    private Context context;
    private String error;
    private LiveParentGetterFragment parentGetter;

    static {
        dummyIConnect = new IConnectActivity() {

            @Override
            public void productReceived(Product old, Product newProduct) {

            }

            @Override
            public void runOnUiThread(Runnable action) {

            }

            @Override
            public void onSignup(String address) {

            }

            @Override
            public void onUserDuplicate(String address) {

            }

            @Override
            public void onUserNotActivated(String address) {

            }

            @Override
            public void onUserWrong(String address) {

            }

            @Override
            public void onConnectionError(int errorCode) {

            }

            @Override
            public void onInvalidCredential() {

            }

            @Override
            public void onLoginSuccessful(String session) {

            }

            @Override
            public void onQueryProductsReceived(JSONObject products) {

            }

            @Override
            public void onBadResponse(int errorCode) {

            }

            @Override
            public void onMessageReceived(String message, HashMap<String, String> args) {

            }

        };
    }

    /**
     * Shared by every request, so a Volley network or HTTP error from any endpoint records
     * ERROR_CONNECTING and reports onConnectionError with code 0.
     */
    private Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            Connectivity.this.error = ERROR_CONNECTING;
            throwConnectionError(0);
        }
    };

    /**
     * Must run before any request or URL getter; until then url and url_app are null, and string
     * concatenation would embed the text null in every address.
     */
    public static void init(String domain) {
        Connectivity.domain = domain;
        Connectivity.url = $.Urls.trailWithSlash("https://" + domain);
        Connectivity.url_app = url + "app/";
    }

    public Connectivity(Context context, LiveParentGetterFragment parentGetter) {
        this.context = context;
        this.parentGetter = parentGetter;
    }

    /**
     * Resolved on every call rather than stored, so a callback reaches whichever activity is
     * attached when it runs; a throwing getter, a null activity or one not implementing
     * IConnectActivity all yield the do-nothing instance.
     */
    private IConnectActivity getActivity() {
        Activity a;
        try {
            a = parentGetter.getCurrentActivity();
        } catch (Exception e) {
            e.printStackTrace();
            return dummyIConnect;
        }
        return a == null
                || !(a instanceof IConnectActivity) ? dummyIConnect
                : (IConnectActivity) a;
    }

    public String getAppURL(String postfix) {
        return url_app + postfix;
    }

    /**
     * Static and derived from url: products/ follows the base, and ConnectingFragment appends the
     * pid and hash of each file.
     */
    public static String getDownloadURL() {
        return url + "products/";
    }

    public static String getLoginURL() {
        return url + "login/app/";
    }

    /**
     * Points at the app's internal files directory; ConnectingFragment measures free space on this
     * path before downloading.
     */
    public String getStoragePath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns true when it has fully handled the response: result invalid reports a bad
     * credential, and result message delivers the text and its args. Any other or missing result
     * returns false, and the caller then checks its own result values.
     */
    private boolean parseCommonInputs(JSONObject response) {
        // get result
        String result = getSafeString(response, JSON_COMMON_RESULT, null);

        if (result != null) {
            if (JSON_OUT_COMMON_RESULT_VALUE_INVALID.equals(result)) {
                throwInvalidCredential();
                return true;
            } else if (JSON_OUT_COMMON_RESULT_VALUE_MSG.equals(result)) {
                String message = getSafeString(response, JSON_COMMON_MESSAGE, "");
                HashMap<String, String> args = getJsonAsArray(response, JSON_COMMON_MESSAGE_ARGS);
                Log.v(TAG, "message : " + message + " " + args.toString());
                throwMessage(message, args);
                // type comes from message_args, so a message with type error fires both
                // onMessageReceived and onBadResponse, and type invalid adds onInvalidCredential.
                String type = args.get("type");
                if ("error".equals(type)) {
                    throwBadResponse(0);
                } else if ("invalid".equals(type)) {
                    throwInvalidCredential();
                }
                return true;
            }
        }
        return false;
    }

    // registers a new user with the given address
    public void signup(final String address) {
        // When the check on address fails, nothing is sent and no callback fires.
        if (!$.empty(address)) {
            Log.v(TAG, "attempt to sign " + address);

            JSONObject jsonObject = prepareJson();
            try {
                // A failed put is only logged, so the request can still go out without the
                // address.
                jsonObject.put(JSON_SIGNUP_ADDRESS, address);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(getAppURL(URL_SIGNUP), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.v(TAG, response.toString());
                            // get result
                            String result = getSafeString(response, JSON_COMMON_RESULT, null);

                            // A missing result, or any result outside the four sign-up values,
                            // ends in onBadResponse; a recognised value returns after posting its
                            // callback.
                            boolean error = result == null;
                            if (result != null) {
                                if (parseCommonInputs(response)) return;
                                // common parts not available, process manually

                                if (JSON_OUT_SIGNUP_RESULT_VALUE_CREATED.equals(result)) {
                                    // Each outcome is posted through runOnUiThread, and the
                                    // activity is looked up again inside the runnable, so it can
                                    // differ from the one that posted it.
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().onSignup(address);
                                                }
                                            }
                                    );
                                } else if (JSON_OUT_SIGNUP_RESULT_VALUE_EXIST.equals(result)) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().onUserDuplicate(address);
                                                }
                                            }
                                    );
                                } else if (JSON_OUT_SIGNUP_RESULT_VALUE_NOTACTIVE.equals(result)) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().onUserNotActivated(address);
                                                }
                                            }
                                    );
                                } else if (JSON_OUT_SIGNUP_RESULT_VALUE_WRONG.equals(result)) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().onUserWrong(address);
                                                }
                                            }
                                    );
                                } else {
                                    error = true;
                                }

                                if (!error) return;
                            }

                            if (error) {
                                throwBadResponse(0);
                            } else {
                                throwConnectionError(0);
                            }
                        }
                    }, jsonErrorListener
            );

            // Only queues the request; the response listener runs later, and no result is returned
            // to the caller.
            RequestSingleton.getInstance().addToRequestQueue(jsonRequest);
        }
    }

    // checks whether user is activated.
    // if activated, query all activated products
    public boolean queryActivated() {
        Log.v(TAG, "query");

        JSONObject jsonObject = prepareJson();

        // The session id is present only when prepareJson found a stored one, so a signed-out user
        // gets onInvalidCredential and false without any request being sent.
        if (!isJSONWithSession(jsonObject)) {
            throwInvalidCredential();
            return false;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(getAppURL(URL_QUERY), jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(TAG, response.toString());
                        // get result
                        String result = getSafeString(response, JSON_COMMON_RESULT, null);
                        if (result != null) {
                            if (parseCommonInputs(response)) return;
                            // common parts not available, process manually

                            if (JSON_OUT_COMMON_RESULT_VALUE_OK.equals(result) && response.has(JSON_QUERY_PRODUCTS)) {
                                JSONObject products;
                                try {
                                    products = response.getJSONObject(JSON_QUERY_PRODUCTS);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    throwBadResponse(0);
                                    return;
                                }
                                final JSONObject fProducts = products;
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().onQueryProductsReceived(fProducts);
                                            }
                                        }
                                );
                                return;
                            }
                        }

                        // Reached for a missing result, an ok without products, or any other
                        // result value.
                        throwBadResponse(0);
                    }
                }, jsonErrorListener
        );
        RequestSingleton.getInstance().addToRequestQueue(jsonRequest);
        // true means only that the request was queued, not that the query succeeded.
        return true;
    }

    /**
     * Any lookup failure, such as a missing key, returns defValue instead of throwing, so callers
     * pass null to tell an absent result apart.
     */
    private String getSafeString(JSONObject obj, String key, String defValue) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    private boolean isJSONWithSession(JSONObject jsonObject) {
        return jsonObject != null && jsonObject.has(JSON_COMMON_SESSIONID);
    }

    /**
     * Each throw method records its code in error before posting the callback; the errorCode
     * handed to the activity is separate and is 0 at every call in this class.
     */
    public void throwBadResponse(final int errorCode) {
        error = ERROR_QUERY_BAD_RESPONSE;
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBadResponse(errorCode);
                    }
                }
        );
    }

    public void throwConnectionError(final int errorCode) {
        error = ERROR_CONNECTING;
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onConnectionError(errorCode);
                    }
                }
        );
    }

    public void throwInvalidCredential() {
        error = ERROR_INVALID_CRED;
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onInvalidCredential();
                    }
                }
        );
    }


    /**
     * Unlike the other throw methods, this one leaves error unchanged.
     */
    public void throwMessage(final String message, final HashMap<String, String> args) {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onMessageReceived(message, args);
                    }
                }
        );
    }

    /**
     * Builds the common body: platform 1 and the device id always, then the username and session
     * id from User when the helper check accepts them. A JSONException sets error to
     * ERROR_JSON_CREATE, and the partly filled object is still returned.
     */
    private JSONObject prepareJson() {
        JSONObject jsonObject = new JSONObject();
        String android_id = getAndroidDeviceId();
        User user = new User(context);
        String username = user.getUser();
        String session_id = user.getSessionID();

        try {
            jsonObject.put(JSON_COMMON_PLATFORM, PLATFORM_VERSION);
            jsonObject.put(JSON_COMMON_DEVID, android_id);

            if ($.notEmpty(username)) {
                jsonObject.put(JSON_COMMON_USERLOGIN, username);
            }

            if ($.notEmpty(session_id)) {
                jsonObject.put(JSON_COMMON_SESSIONID, session_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = ERROR_JSON_CREATE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns the last code recorded by a throw method or prepareJson; it is null until one runs
     * and is never cleared.
     */
    public String getError() {
        return error;
    }

    /**
     * Any exception while reading ANDROID_ID is logged, and the id keeps its initial value.
     */
    private String getAndroidDeviceId() {
        String id = "";

        try {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * The username is put again after prepareJson, replacing any stored username already in the
     * body, and the password is added only here.
     */
    public void signin(final String username, String password) {
        Log.v(TAG, "attempt to login " + username);
        JSONObject jsonObject = prepareJson();

        try {
            jsonObject.put(JSON_COMMON_USERLOGIN, username);
            jsonObject.put(JSON_COMMON_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(getAppURL(URL_LOGIN), jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response carries the session, so it is not logged
                        Log.v(TAG, "login response received");
                        // get result
                        String result = getSafeString(response, JSON_COMMON_RESULT, null);
                        if (result != null) {
                            if (parseCommonInputs(response)) return;

                            // common parts not available, process manually

                            if (JSON_OUT_SIGNIN_RESULT_VALUE_LOGGED.equals(result)) {
                                // log in
                                String session_id = getSafeString(response, JSON_RESPONSE_SIGNIN_SESSION, null);

                                // Only a logged result that carries a session value stores it
                                // through User.logBySession and then reports onLoginSuccessful;
                                // every other path ends in onBadResponse.
                                if ($.notEmpty(session_id)) {

                                    // update user data
                                    User user = new User(context);

                                    user.logBySession(username, session_id);

                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().onLoginSuccessful(session_id);
                                                }
                                            }
                                    );

                                    return;
                                }
                            }
                        }
                        throwBadResponse(0);
                    }
                }, jsonErrorListener
        );
        RequestSingleton.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Copies the values of a nested object into a map of strings; a missing key or a non-object
     * value gives an empty map, and keys whose getString throws are skipped. The result is never
     * null, which parseCommonInputs relies on when it logs and reads args.
     */
    private HashMap<String, String> getJsonAsArray(JSONObject obj, String jsonKey) {
        HashMap<String, String> result = new HashMap<>();

        if (obj.has(jsonKey)) {
            JSONObject main;
            try {
                main = obj.getJSONObject(jsonKey);
            } catch (JSONException e) {
                e.printStackTrace();

                return result;
            }

            Iterator<String> iterator = main.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                try {
                    result.put(key, main.getString(key));
                } catch (JSONException f) {
                    f.printStackTrace();
                }
            }
        }
        return result;
    }

}
