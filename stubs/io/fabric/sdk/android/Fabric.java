// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-report service's starter: it
// writes the names of the given kits to the log; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
