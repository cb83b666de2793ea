// Stand-in for the MaterialIntroView library (co.mobiwise.materialintro.view.MaterialIntroView):
// dims the activity, leaves a focus circle over the target view and shows an info text. Each
// usage id is shown once; that it was shown is kept in SharedPreferences across runs. A tap
// dismisses it (and clicks the target when performClick is set).
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroView extends FrameLayout {

    static final String PREFERENCES = "material_intro_preferences";

    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final TextView infoView;
    private final int[] location = new int[2];
    private View target;
    private int delayMillis;
    private boolean fadeAnimation;
    private boolean performClick;
    private String usageId;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        dim.setColor(0xB3000000);
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setPadding(48, 48, 48, 48);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            int[] own = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(location);
            // FocusGravity.CENTER: the circle is centred on the target.
            float cx = location[0] - own[0] + target.getWidth() / 2f;
            float cy = location[1] - own[1] + target.getHeight() / 2f;
            // Focus.MINIMUM: the circle just encloses the target's smaller side.
            float radius = Math.min(target.getWidth(), target.getHeight()) / 2f + 16;
            path.addCircle(cx, cy, radius, Path.Direction.CW);
        }
        canvas.drawPath(path, dim);
        super.onDraw(canvas);
    }

    private boolean wasShown() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(usageId, false);
    }

    private void show(final Activity activity) {
        if (usageId != null && wasShown()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || getParent() != null) {
                    return;
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                int gravity = Gravity.BOTTOM;
                if (target != null) {
                    target.getLocationInWindow(location);
                    if (location[1] + target.getHeight() / 2 > decor.getHeight() / 2) {
                        gravity = Gravity.TOP;
                    }
                }
                ((LayoutParams) infoView.getLayoutParams()).gravity = gravity;
                decor.addView(MaterialIntroView.this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (fadeAnimation) {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(300);
                }
                if (usageId != null) {
                    getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                            .edit().putBoolean(usageId, true).apply();
                }
            }
        }, delayMillis);
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (performClick && target != null) {
            target.performClick();
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        // Each of FocusGravity and Focus has its one constant, which onDraw draws.
        public Builder setFocusGravity(FocusGravity focusGravity) {
            // The argument is ignored in this stub, while the library keeps it to put the circle
            // on the target's left, centre or right.
            return this;
        }

        public Builder setFocusType(Focus focus) {
            // Ignored here as well; the library sizes the circle by the value it is given (ALL,
            // MINIMUM or NORMAL).
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            view.fadeAnimation = enable;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            view.show(activity);
            return view;
        }
    }
}
