// Small stand-in for speedviewlib's ImageSpeedometer (com.github.anastr.speedviewlib), written from
// this project's callers because the library is not served by the Maven registry.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * A round gauge from 0 to the max speed over a 270 degree arc. The arc is coloured low, medium and
 * high by the low and medium percents (e.g. 33 and 66 of max 13 switch at about 4.3 and 8.6); a
 * needle points at the speed, which is written with its unit below the centre.
 */
public class ImageSpeedometer extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final RectF arc = new RectF();
    private float speed;
    private float maxSpeed = 100f;
    private int lowSpeedPercent = 60;
    private int mediumSpeedPercent = 87;
    private int lowSpeedColor = Color.GREEN;
    private int mediumSpeedColor = Color.YELLOW;
    private int highSpeedColor = Color.RED;
    private float indicatorWidth = 3f;
    private int indicatorColor = Color.RED;
    private String unit = "Km/h";
    private int unitTextColor = Color.BLACK;
    private int speedTextColor = Color.BLACK;
    private float speedTextPadding;
    private boolean withTremble = true;

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the needle to speed, kept within 0..max speed. */
    public void speedTo(float speed) {
        this.speed = Math.max(0f, Math.min(maxSpeed, speed));
        invalidate();
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        speedTo(speed);
    }

    public void setLowSpeedPercent(int percent) {
        this.lowSpeedPercent = percent;
        invalidate();
    }

    public void setMediumSpeedPercent(int percent) {
        this.mediumSpeedPercent = percent;
        invalidate();
    }

    public void setLowSpeedColor(int color) {
        this.lowSpeedColor = color;
        invalidate();
    }

    public void setMediumSpeedColor(int color) {
        this.mediumSpeedColor = color;
        invalidate();
    }

    public void setHighSpeedColor(int color) {
        this.highSpeedColor = color;
        invalidate();
    }

    /** Needle width in dp. */
    public void setIndicatorWidth(float width) {
        this.indicatorWidth = width;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setUnitTextColor(int color) {
        this.unitTextColor = color;
        invalidate();
    }

    public void setSpeedTextColor(int color) {
        this.speedTextColor = color;
        invalidate();
    }

    /** Distance in px between the bottom of the view and the speed text. */
    public void setSpeedTextPadding(float padding) {
        this.speedTextPadding = padding;
        invalidate();
    }

    /** With tremble the needle shakes by up to 1% of max speed around the speed. */
    public void setWithTremble(boolean withTremble) {
        this.withTremble = withTremble;
        invalidate();
    }

    /** As tall as it is wide. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 20f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        arc.set(cx - size / 2f + stroke, cy - size / 2f + stroke, cx + size / 2f - stroke, cy + size / 2f - stroke);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        float low = SWEEP_ANGLE * lowSpeedPercent / 100f;
        float medium = SWEEP_ANGLE * mediumSpeedPercent / 100f;
        paint.setColor(lowSpeedColor);
        canvas.drawArc(arc, START_ANGLE, low, false, paint);
        paint.setColor(mediumSpeedColor);
        canvas.drawArc(arc, START_ANGLE + low, medium - low, false, paint);
        paint.setColor(highSpeedColor);
        canvas.drawArc(arc, START_ANGLE + medium, SWEEP_ANGLE - medium, false, paint);

        float shown = speed;
        if (withTremble) {
            shown = Math.max(0f, Math.min(maxSpeed, speed + (random.nextFloat() * 2f - 1f) * maxSpeed / 100f));
            postInvalidateDelayed(100);
        }
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (maxSpeed > 0f ? shown / maxSpeed : 0f));
        float needle = size / 2f - 2f * stroke;
        paint.setColor(indicatorColor);
        paint.setStrokeWidth(indicatorWidth * dp);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * needle, cy + (float) Math.sin(angle) * needle, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, 2f * indicatorWidth * dp, paint);

        String speedText = String.format("%.1f", speed);
        paint.setTextSize(size / 10f);
        paint.setTextAlign(Paint.Align.LEFT);
        float speedWidth = paint.measureText(speedText);
        float space = paint.measureText(" ");
        paint.setTextSize(size / 20f);
        float unitWidth = paint.measureText(unit);
        float x = cx - (speedWidth + space + unitWidth) / 2f;
        float y = getHeight() - speedTextPadding;
        paint.setColor(unitTextColor);
        canvas.drawText(unit, x + speedWidth + space, y, paint);
        paint.setTextSize(size / 10f);
        paint.setColor(speedTextColor);
        canvas.drawText(speedText, x, y, paint);
    }
}
