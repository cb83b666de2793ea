// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-report service's starter: it
// starts the given kits locally and writes their names to the log; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.start(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
