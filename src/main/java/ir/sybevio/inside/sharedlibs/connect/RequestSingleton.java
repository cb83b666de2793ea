package ir.sybevio.inside.sharedlibs.connect;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import ir.sybevio.inside.sharedlibs.AppBase;

/**
 * One Volley request queue for the process, built on the application context from AppBase, so
 * AppBase.init must have run before the first request.
 */
public class RequestSingleton {

    private static RequestSingleton instance;
    private final RequestQueue requestQueue;

    private RequestSingleton() {
        requestQueue = Volley.newRequestQueue(AppBase.getAppContext().getApplicationContext());
    }

    public static synchronized RequestSingleton getInstance() {
        if (instance == null) {
            instance = new RequestSingleton();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
