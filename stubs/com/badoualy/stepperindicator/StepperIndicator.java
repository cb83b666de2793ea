// Stand-in for the stepper-indicator library (com.badoualy.stepperindicator.StepperIndicator):
// a row of numbered step circles joined by a line; the steps up to the current one are filled.
// Steps are numbered from 1; the count defaults to 4. The content description tells the state.
package com.badoualy.stepperindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StepperIndicator extends View {

    private static final int DEFAULT_STEP_COUNT = 4;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint done = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepCount = DEFAULT_STEP_COUNT;
    private int currentStep = 1;

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        line.setColor(Color.LTGRAY);
        line.setStrokeWidth(2 * density);
        done.setColor(Color.rgb(0x00, 0x96, 0x88));
        todo.setColor(Color.LTGRAY);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(12 * density);
        describe();
    }

    public void setStepCount(int stepCount) {
        this.stepCount = Math.max(1, stepCount);
        describe();
        invalidate();
    }

    public void setCurrentStep(int currentStep) {
        // The new step is stored and redrawn at once, unlike the library, which animates the move
        // to the new step.
        this.currentStep = currentStep;
        describe();
        invalidate();
    }

    private void describe() {
        setContentDescription("Step " + Math.min(currentStep, stepCount) + " of " + stepCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float radius = Math.min(getHeight() / 2f - getPaddingTop(), 12 * getResources().getDisplayMetrics().density);
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) stepCount;
        float first = getPaddingLeft() + step / 2;
        canvas.drawLine(first, cy, first + step * (stepCount - 1), cy, line);
        for (int i = 1; i <= stepCount; i++) {
            float cx = first + step * (i - 1);
            canvas.drawCircle(cx, cy, radius, i <= currentStep ? done : todo);
            canvas.drawText(String.valueOf(i), cx, cy - (text.descent() + text.ascent()) / 2, text);
        }
    }
}
