// Stand-in for the PrettyToast library (ua.com.crosp.solutions.library.prettytoast): a toast
// showing a message with an optional Iconify icon (given by its key) on the left.
package ua.com.crosp.solutions.library.prettytoast;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;

public class PrettyToast {

    private final Toast toast;

    private PrettyToast(Context context, String message, int duration, String leftIcon, int background) {
        toast = Toast.makeText(context, message, duration);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        // A key that no registered Iconify module knows shows no icon.
        if (leftIcon != null && Iconify.findIconForKey(leftIcon) != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(
                    new IconDrawable(context, leftIcon).color(Color.WHITE).sizeDp(24), null, null, null);
        }
        toast.setView(view);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }

    public static PrettyToast showSuccess(Context context, String message) {
        PrettyToast t = new PrettyToast(context, message, Toast.LENGTH_SHORT, "ion-checkmark-circled",
                Color.rgb(0x38, 0x8E, 0x3C));
        t.show();
        return t;
    }

    public static PrettyToast showError(Context context, String message) {
        PrettyToast t = new PrettyToast(context, message, Toast.LENGTH_SHORT, "ion-alert-circled",
                Color.rgb(0xD3, 0x2F, 0x2F));
        t.show();
        return t;
    }

    public static class Builder {
        private final Context context;
        private String message = "";
        private int duration = Toast.LENGTH_SHORT;
        private String leftIcon;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        // Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
        public Builder withDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder withLeftIcon(String iconKey) {
            this.leftIcon = iconKey;
            return this;
        }

        public PrettyToast build() {
            return new PrettyToast(context, message, duration, leftIcon, Color.DKGRAY);
        }
    }
}
