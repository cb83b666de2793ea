/*
 * A TextView that renders a BBString: the content's evaluate fills a StringBuilder whose text is
 * set as spannable, then each Span reported by getSpans is applied to that text. The evaluated
 * flag makes update skip rendering until setContent clears it or force is true. init registers an
 * internal touch listener directly on the superclass, and that listener forwards events to
 * whatever listener callers pass through the overridden setOnTouchListener.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ir.sybevio.inside.sharedlibs.widgets.spans.Span;

import java.util.ArrayList;

public class TextViewEx extends TextView {
    private boolean evaluated;

    public TextViewEx(Context context) {
        super(context);
        init();
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnTouchListener(onTouch);
        evaluated = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private BBString content;
    /**
     * Instance field initializers run after the super constructor returns and before init(), so
     * onTouch is already set when init registers it.
     */
    View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no caller listener set, this returns false, so the touch is not consumed.
            return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
        }
    };

    public void setContent(BBString content) {
        this.content = content;
        evaluated = false;
        update(false);
    }

    private View.OnTouchListener mOnTouchListener;

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // Skipping onTouch keeps the internal listener from becoming its own delegate, which would
        // make each touch call itself without end.
        if (l != onTouch) mOnTouchListener = l;
    }

    public void update(boolean force) {
        // evaluated is set only after every span is applied, so if evaluate or a span throws, the
        // flag stays false and the next update renders again.
        if (content != null && (force || !evaluated)) {
            StringBuilder builder = new StringBuilder();
            content.evaluate(builder);
            super.setText(builder.toString(), BufferType.SPANNABLE);
            // The cast holds because setText was given BufferType.SPANNABLE, which makes getText
            // return a Spannable.
            Spannable spannable = (Spannable) this.getText();
            ArrayList<Span> spans = new ArrayList<Span>();
            content.getSpans(spans);
            for (Span span : spans) {
                span.setSpan(spannable, this);
            }
            evaluated = true;
        }
    }

}
