/*
 * Sets up process-wide state at startup: Crashlytics through Fabric, the Lato typeface in both
 * static fields, the shared AppBase library with this package name and a main-thread Handler, a
 * Current instance in CurrentSingleton, and four Iconify icon font modules.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import io.fabric.sdk.android.Fabric;

import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.CurrentSingleton;

public class MyApp extends Application {
    public static Typeface font, fontLatte;
    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first, so failures in the later setup are reported.
        Fabric.with(this, new Crashlytics());
        fontLatte = Typeface.createFromAsset(getAssets(), "font/Lato-Regular.ttf");
        // Both fields point to the same Typeface instance.
        font = fontLatte;
        AppBase.init(this, "ir.sybevio.dolphinenglishdic", null, null, new Handler(Looper.getMainLooper()), false);
        CurrentSingleton.getInstance().setCurrent(new Current());
        Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule())
                .with(new MaterialCommunityModule())
                .with(new IoniconsModule());
    }

}
