/*
 * Draws a gauge in two stages. onSizeChanged derives the arc bounds, stroke width, text sizes and
 * a rotated gradient from the view size on each size change. onDraw then uses only those and the
 * clamped current value. setCurrentValues is the one run-time input, and each call requests a
 * redraw.
 */
package com.talnevan.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress arc for the Health and Test screens: a 270 degree track with the covered part drawn in
 * a green-yellow-red sweep, the value (0..100) in the middle and an optional title under it.
 * The title is read from the layout attribute app:title (already declared by appcompat).
 */
public class ColorArcProgressBar extends View {

    /**
     * Android arc angles run clockwise from three o'clock, so 135 starts at lower left and 135 +
     * 270 = 405, that is 45, ends at lower right, which leaves the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private float maxValues = 100f;
    private float currentValues = 0f;
    private String title;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public ColorArcProgressBar(Context context) {
        this(context, null);
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = BatteryTextViewGroup.readText(context, attrs, "title");
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setFakeBoldText(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.GRAY);
    }

    public void setCurrentValues(float values) {
        // Out-of-range input is clamped, e.g. 130 is drawn as 100 and -5 as 0.
        currentValues = Math.max(0f, Math.min(maxValues, values));
        invalidate();
    }

    public float getCurrentValues() {
        return currentValues;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 200 dp default is used for wrap_content, capped by the parent's limit; an exact size
        // from the layout overrides it.
        int defaultSize = (int) (200 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The smaller inner side sets the circle, and the radius leaves room for one stroke so the
        // thick line stays inside, e.g. 600 px gives stroke 50, radius 275, outer edge 300 px from
        // the centre.
        float diameter = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float stroke = diameter / 12f;
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (diameter - stroke) / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        valuePaint.setTextSize(diameter / 4f);
        titlePaint.setTextSize(diameter / 12f);

        // The gradient runs over the 270 degrees of the arc, starting at its left end.
        SweepGradient gradient = new SweepGradient(cx, cy,
                new int[]{Color.GREEN, Color.YELLOW, Color.RED, Color.GREEN},
                new float[]{0f, 0.375f, 0.75f, 1f});
        // A sweep gradient starts at three o'clock, so rotating it by START_ANGLE lines up its 0
        // with the arc start. Position 0.375 then lies 135 degrees into the arc, with yellow
        // mid-arc, and 0.75 lies 270 degrees in, with red at the end.
        Matrix matrix = new Matrix();
        matrix.setRotate(START_ANGLE, cx, cy);
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // At value 50 the sweep is 270 * 50 / 100 = 135 degrees; at 0 nothing is drawn over the
        // track.
        float sweep = SWEEP_ANGLE * currentValues / maxValues;
        if (sweep > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }
        float cx = arcRect.centerX();
        float cy = arcRect.centerY();
        // The baseline sits a third of the text size below the centre so the digits look roughly
        // centred; 49.6 shows as 50.
        canvas.drawText(String.valueOf(Math.round(currentValues)), cx, cy + valuePaint.getTextSize() / 3f, valuePaint);
        if (title != null) {
            canvas.drawText(title, cx, cy + valuePaint.getTextSize() / 3f + titlePaint.getTextSize() * 1.5f, titlePaint);
        }
    }
}
