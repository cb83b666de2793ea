// Stand-in for Fabric's io.fabric.sdk.android.Kit: a service that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    protected Context context;

    void start(Context context) {
        this.context = context;
    }
}
