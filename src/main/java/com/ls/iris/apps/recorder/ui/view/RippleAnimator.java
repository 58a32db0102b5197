/*
 * Draws a looping ripple animation onto a host view's canvas, inside bounds given by setBounds.
 * start records a start time and invalidates the view; each draw call from the view then paints
 * the frame for the current time and schedules the next frame. stop turns the loop into a fade
 * that lasts FADE_DURATION, after which draw stops scheduling frames. All timing comes from
 * AnimationUtils.currentAnimationTimeMillis, so start, stop and draw must be called on the view's
 * UI thread.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

final class RippleAnimator {

    /**
     * One full ripple cycle in milliseconds, split into four quarters by the percent logic in
     * draw.
     */
    private static final long CYCLE_DURATION = 2000L;
    private static final long FADE_DURATION = 1000L;
    /**
     * Milliseconds per percent of a cycle, 2000 / 100 = 20, so a position of 1500 ms maps to 75
     * percent.
     */
    private static final float CYCLE_TO_PERCENT = CYCLE_DURATION / 100f;
    private static final Interpolator interpolator = InterpolatorFactory.createInterpolator();

    private final Paint paint = new Paint();
    private final RectF layerRect = new RectF();
    /**
     * Only its width and height set the ripple centre, so circles sit at (w/2, h/2) in canvas
     * coordinates whatever left and top are.
     */
    private Rect clipBounds = new Rect();

    private View view;

    private int primaryColor;
    private int secondaryColor;
    private int tertiaryColor;
    private int quaternaryColor;

    private long startTime;
    /**
     * Zero means no fade is in progress; stop sets it and draw resets it once the fade has run its
     * full length.
     */
    private long fadeStartTime;
    private float progress;
    private boolean running;

    public RippleAnimator(View view) {
        this.view = view;
        // Defaults are translucent black at falling opacity, used until setColors replaces them.
        primaryColor = 0xB3000000;
        secondaryColor = 0x80000000;
        tertiaryColor = 0x4D000000;
        quaternaryColor = 0x1A000000;
    }

    /**
     * Draws a circle of radius cx (half the width) scaled about (cx, cy) by the interpolated
     * fraction, so a fraction of 1 gives the full half-width radius and 0 draws nothing visible.
     */
    private void drawScaledCircle(final Canvas canvas,
                                  final float cx,
                                  final float cy,
                                  final int color,
                                  final float percentCycle) {
        paint.setColor(color);
        canvas.save();
        canvas.translate(cx, cy);
        float interpolation = interpolator.getInterpolation(percentCycle);
        canvas.scale(interpolation, interpolation);
        canvas.drawCircle(0, 0, cx, paint);
        canvas.restore();
    }

    private void drawCenterCircle(final Canvas canvas, final int cx, final int cy) {
        paint.setColor(primaryColor);
        canvas.drawCircle(cx, cy, cx * progress, paint);
    }

    /**
     * The guard keeps a repeated start from resetting the cycle timing; postInvalidate triggers
     * the first draw, which then keeps the frames coming.
     */
    void start() {
        if (!running) {
            progress = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            running = true;
            view.postInvalidate();
        }
    }

    void setColors(int primaryColor, int secondaryColor, int tertiaryColor, int quaternaryColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.tertiaryColor = tertiaryColor;
        this.quaternaryColor = quaternaryColor;
    }

    /**
     * Must be called from the view's own draw pass, and bounds must already be set, because new
     * Rect starts at zero size and the clip would then leave nothing drawable.
     */
    void draw(Canvas canvas) {
        int w = clipBounds.width();
        int h = clipBounds.height();
        int cx = w / 2;
        int cy = h / 2;

        // The save count is kept so every exit path, including the early return when a fade ends,
        // restores the canvas to the same state.
        int sc = canvas.save();
        canvas.clipRect(clipBounds);

        if (running || fadeStartTime > 0) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Example: 4500 ms after start gives cycle 2, position 500 ms and percent 25.
            long positionInCycle = (now - startTime) % CYCLE_DURATION;
            long cycle = (now - startTime) / CYCLE_DURATION;
            float percent = positionInCycle / CYCLE_TO_PERCENT;

            boolean isFading = false;
            // Not running but still inside the fade window, so the frame is drawn into an extra
            // layer.
            if (!running) {
                long current = now - fadeStartTime;
                // Once a full FADE_DURATION has passed, the fade is cleared and nothing is drawn
                // or scheduled, which ends the frame loop.
                if (current >= FADE_DURATION) {
                    fadeStartTime = 0;
                    canvas.restoreToCount(sc);
                    return;
                }
                // Here k equals the elapsed fade time because it is below FADE_DURATION; k = 500
                // gives fractionDuration 50 and p = 0.5.
                long k = (now - fadeStartTime) % FADE_DURATION;
                float fractionDuration = k / 10f;
                float p = fractionDuration / 100f;
                // w / 2 is integer division, so v is half the width, rounded down, times the
                // interpolated fade fraction.
                float v = w / 2 * interpolator.getInterpolation(p);

                // The layer band is centred horizontally, spans the full height and widens from
                // zero to the full width as the fade runs; it is saved with alpha 0.
                layerRect.set(cx - v, 0, cx + v, h);
                canvas.saveLayerAlpha(layerRect, 0, 0);
                isFading = true;
            }

            // draw background
            if (cycle == 0) {
                // Background colour: solid primary for the whole first cycle, then per quarter
                // quaternary, primary, secondary and tertiary.
                canvas.drawColor(primaryColor);
            } else if (percent >= 0 && percent < 25) {
                canvas.drawColor(quaternaryColor);
            } else if (percent >= 25 && percent < 50) {
                canvas.drawColor(primaryColor);
            } else if (percent >= 50 && percent < 75) {
                canvas.drawColor(secondaryColor);
            } else {
                canvas.drawColor(tertiaryColor);
            }

            // Each circle grows from scale 0 to 1 over 50 percent points, because (percent -
            // offset) * 2 / 100 covers 0 to 1. The first primary circle starts at 0.5 and
            // continues the one begun at 75 percent, which reaches 0.5 at the wrap. Later calls
            // paint over earlier ones.
            if (percent >= 0 && percent <= 25) {
                float effectivePercent = (percent + 25) * 2 / 100f;
                drawScaledCircle(canvas, cx, cy, primaryColor, effectivePercent);
            }

            if (percent >= 0 && percent <= 50) {
                float effectivePercent = percent * 2 / 100f;
                drawScaledCircle(canvas, cx, cy, secondaryColor, effectivePercent);
            }

            if (percent >= 25 && percent <= 75) {
                float effectivePercent = (percent - 25) * 2 / 100f;
                drawScaledCircle(canvas, cx, cy, tertiaryColor, effectivePercent);
            }

            if (percent >= 50 && percent <= 100) {
                float effectivePercent = (percent - 50) * 2 / 100f;
                drawScaledCircle(canvas, cx, cy, quaternaryColor, effectivePercent);
            }

            if (percent >= 75 && percent <= 100) {
                float effectivePercent = (percent - 75) * 2 / 100f;
                drawScaledCircle(canvas, cx, cy, primaryColor, effectivePercent);
            }

            // The faded layer is dropped by restoring to sc, and the centre circle is then drawn
            // on a fresh clipped save so it is not drawn inside the zero-alpha layer.
            if (progress > 0 && isFading) {
                canvas.restoreToCount(sc);
                sc = canvas.save();
                canvas.clipRect(clipBounds);
                drawCenterCircle(canvas, cx, cy);
            }

            // Schedules the next frame for as long as the animation is running or fading.
            ViewCompat.postInvalidateOnAnimation(view);
        } else if (progress > 0 && progress <= 1f) {
            // Idle with no fade, so only the centre circle is drawn, and only for progress in (0,
            // 1].
            drawCenterCircle(canvas, cx, cy);
        }

        canvas.restoreToCount(sc);
    }

    /**
     * Starts the fade timer instead of stopping at once; draw keeps animating until FADE_DURATION
     * has elapsed.
     */
    void stop() {
        if (running) {
            progress = 0;
            fadeStartTime = AnimationUtils.currentAnimationTimeMillis();
            running = false;
            view.postInvalidate();
        }
    }

    /**
     * Copies the values into the existing Rect, so the clip used by draw changes on the next
     * frame.
     */
    void setBounds(int left, int top, int right, int bottom) {
        this.clipBounds.left = left;
        this.clipBounds.top = top;
        this.clipBounds.right = right;
        this.clipBounds.bottom = bottom;
    }
}
