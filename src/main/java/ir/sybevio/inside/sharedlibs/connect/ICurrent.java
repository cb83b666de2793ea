/*
 * Supplies built-in products, decides per product id whether to install, and installs.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;

public interface ICurrent {
    Product[] getStaticProducts();
    boolean shouldNewProductBeInstalled(String pid);
    void install(Context context);
}
