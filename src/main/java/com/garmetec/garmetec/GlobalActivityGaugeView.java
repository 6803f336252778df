/*
 * Draws a semicircular gauge of five coloured zones, with a needle that points at a magnitude
 * clamped to 0..10. The zones get unequal arc widths from segmentWeights, while levelThresholds
 * sets the magnitude range of each zone. angleForValue interpolates linearly inside a zone, so the
 * same magnitude step moves the needle by different angles in different zones. setActivityIndex is
 * the entry point: it either restarts the needle from zero or animates it from its current
 * position. Each animation frame updates currentValue and triggers a redraw in onDraw.
 */
package com.garmetec.garmetec;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

public class GlobalActivityGaugeView extends View {

    // --- Non-linear zones on the arc ---
    // Relative angular weights of the 5 zones (scaled to a total of 180 degrees).
    private static final float[] segmentWeights = {
            2.0f, 2.4f, 0.8f, 0.7f, 0.5f  // (lowest -> highest)
    };

    // Colors for the 5 zones are set in colorForZone()

    // Levels mapping by magnitude thresholds
    private final float[] levelThresholds = {
            0f, MyApplication.magLowThreshold, MyApplication.magMidThreshold, MyApplication.magHighThreshold, MyApplication.magMaxThreshold, 10f
    };

    // Animation/state
    private float targetValue = 5f;
    /**
     * Both values start at 5, so before the first setActivityIndex call the needle sits at the
     * angle for magnitude 5.
     */
    private float currentValue = 5f;
    private ValueAnimator animator = null;
    /**
     * lastUpdateTime is set only in showActivity, so the 60-second window in setActivityIndex
     * counts from the last restart, not from the latest update.
     */
    private boolean hasTarget   = false;
    private long lastUpdateTime = 0;

    // Paints & bounds
    private final Paint arcPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds   = new RectF();

    public GlobalActivityGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        arcPaint.setStyle(Paint.Style.STROKE);

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.DKGRAY);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(0x66000000);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setStyle(Paint.Style.FILL);
    }

    private int colorForZone(int idx) {
        Context context = getContext();
        switch (idx) {
            case 0: return ContextCompat.getColor(context, R.color.actGauge0);
            case 1: return ContextCompat.getColor(context, R.color.actGauge1);
            case 2: return ContextCompat.getColor(context, R.color.actGauge2);
            case 3: return ContextCompat.getColor(context, R.color.actGauge3);
            case 4: return ContextCompat.getColor(context, R.color.actGauge4);
            default: return Color.GRAY;
        }
    }

    private void onAnimatedValue(ValueAnimator animation) {
        currentValue = (float) animation.getAnimatedValue();
        // Each animation frame stores the value, and invalidate schedules onDraw to move the
        // needle.
        invalidate();
    }

    /**
     * Restarts the gauge animation from zero towards the given value.
     */
    private void showActivity(float avgMagnitude, long eventTime) {

        float clamped  = Math.max(0f, Math.min(10f, avgMagnitude));
        targetValue = clamped;

        // smooth start from zero
        currentValue = 0;
        // The needle restarts from 0 after a 150 ms delay.
        animateGauge(currentValue, clamped, 150);
        hasTarget = true;
        lastUpdateTime = eventTime;
    }

    private void animateGauge(float from, float to, long start) {
        // Cancelling first keeps two animators from writing currentValue at once; the old listener
        // sets animator to null before the new animator is assigned.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(from, to);
        // The animation lasts 900 ms and decelerates; the start argument is a delay in
        // milliseconds, not a start value.
        animator.setDuration(900);
        animator.setStartDelay(start);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::onAnimatedValue);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {animator = null;}
            @Override
            public void onAnimationCancel(Animator animation) {animator = null;}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Example: a value midway through zone 1 gives -123.75 + 0.5 * 67.5 = -90 degrees, straight
     * up; 0 gives -180, the left end, and 10 gives 0, the right end. A NaN value fails every
     * comparison and falls through to the minimum angle.
     */
    private float angleForValue(float value, float[] segmentAngles, float[] segmentSweeps) {
        float v = Math.max(0f, Math.min(10f, value));
        // Map to zone windows defined by levelThresholds and drawn by segmentAngles/sweeps.
        // Below first segment -> min angle, above last -> max angle.
        if (v <= levelThresholds[0]) return segmentAngles[0];
        if (v >= levelThresholds[levelThresholds.length - 1]) {
            int last = segmentAngles.length - 1;
            return segmentAngles[last] + segmentSweeps[last];
        }
        // Find the containing segment and interpolate inside it.
        for (int i = 0; i < levelThresholds.length - 1; i++) {
            float hi = levelThresholds[i + 1];
            float lo = levelThresholds[i];
            // A value on a shared bound matches the lower zone first and lands at that zone's end,
            // which is the same angle as the next zone's start.
            if (v >= lo && v <= hi) {
                float t = (v - lo) / (hi - lo);
                return segmentAngles[i] + t * segmentSweeps[i];
            }
        }
        return segmentAngles[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;

        final int pl = getPaddingLeft(), pr = getPaddingRight();
        final int pt = getPaddingTop(),  pb = getPaddingBottom();

        final float innerW = w - pl - pr;
        final float innerH = h - pt - pb;
        if (innerW <= 0 || innerH <= 0) return;

        final float cx = pl + innerW / 2f;
        // The arc is the upper half of a circle whose centre sits 80% of the way down the inner
        // height.
        final float cy = pt + (innerH * 0.80f);           // center of the flat diameter
        // Example: an inner area of 400 by 200 gives r = min(150, 130) = 130 and a stroke of 20.8.
        final float r  = Math.min((innerW * 0.75f) / 2f, innerH * 0.65f);

        final float stroke = r * 0.16f;
        arcPaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(r * 0.045f);
        tickPaint.setStrokeWidth(r * 0.020f);

        // Square bounds of the gauge circle
        arcBounds.set(cx - r, cy - r, cx + r, cy + r);

        // Build angles
        float totalWeight = 0f; for (float wgt : segmentWeights) totalWeight += wgt;
        // Canvas angles grow clockwise from 3 o'clock, so -180 is 9 o'clock, and the sweeps,
        // totalling 180, pass through the top and end at 0.
        float start = -180f;
        float[] segStart = new float[segmentWeights.length];
        float[] segSweep = new float[segmentWeights.length];
        for (int i = 0; i < segmentWeights.length; i++) {
            float frac = segmentWeights[i] / totalWeight;
            float sweep = 180f * frac;
            segStart[i] = start;
            segSweep[i] = sweep;
            start += sweep;
        }

        // Draw zone arcs
        for (int i = 0; i < segmentWeights.length; i++) {
            arcPaint.setColor(colorForZone(i));
            canvas.drawArc(arcBounds, segStart[i], segSweep[i], false, arcPaint);
        }

        // Ticks
        final float tickOuter = r + stroke * 0.20f;
        final float tickInner = r - stroke * 0.20f;
        // Six ticks mark the five zone starts and the end of the last zone, reaching 20% of the
        // stroke width to each side of the arc's centre line.
        for (int i = 0; i <= 5; i++) {
            float ang = (i == 0) ? segStart[0]
                    : (i == 5) ? (segStart[4] + segSweep[4])
                    : segStart[i];
            double rad = Math.toRadians(ang);
            float x0 = (float)(cx + Math.cos(rad) * tickInner);
            float y0 = (float)(cy + Math.sin(rad) * tickInner);
            float x1 = (float)(cx + Math.cos(rad) * tickOuter);
            float y1 = (float)(cy + Math.sin(rad) * tickOuter);
            canvas.drawLine(x0, y0, x1, y1, tickPaint);
        }

        // Needle
        double nRad = Math.toRadians(angleForValue(currentValue, segStart, segSweep));
        float nx = (float)(cx + Math.cos(nRad) * (r * 0.72f));
        float ny = (float)(cy + Math.sin(nRad) * (r * 0.72f));
        dotPaint.setColor(Color.argb(50,0,0,0));
        canvas.drawCircle(cx, cy, r * 0.09f, dotPaint);
        needlePaint.setColor(Color.DKGRAY);
        canvas.drawLine(cx, cy, nx, ny, needlePaint);
        dotPaint.setColor(0xFFE5E5E5);
        canvas.drawCircle(cx, cy, r * 0.07f, dotPaint);
        dotPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * 0.04f, dotPaint);
    }

    public void setActivityIndex(float avgMagnitude) {
        long eventTime = System.currentTimeMillis();
        long delta = eventTime - lastUpdateTime;
        // Within 60000 ms of the last restart, the needle moves from its current value with no
        // delay, and an unchanged clamped value returns without animating; otherwise, including on
        // the first call, the needle restarts from zero.
        if (hasTarget &&
            delta <= 60000 ) { // recent update within the last minute
            // Smooth continuous: animate quickly from current to new target
            float clamped = Math.max(0f, Math.min(10f, avgMagnitude));
            if (clamped == targetValue) return;
            targetValue = clamped;
            animateGauge(currentValue, clamped, 0);
        } else {
            // restart effect
            showActivity(avgMagnitude, eventTime);
        }
    }
}
