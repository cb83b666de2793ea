/*
 * Button callback for a MaterialDialog that holds a MainActivity and uses it both for the package
 * name and as the context that starts the system screen for this app.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Opens the app's details page in the system settings
 */
class SettingsClickListener implements MaterialDialog.SingleButtonCallback {
    final MainActivity activity;
    SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
    {
        // The package Uri picks which app's details page opens.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        // Starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
