/*
 * Draws an audio waveform, a play-position marker and tag markers by handing the work to three
 * layer objects that share this view as their host. Sample data goes to the wave renderer, tags go
 * to the tag layer, and the progress layer holds the position value and its maximum, so most
 * public methods here simply forward to one of them. Measure, layout and draw passes are passed to
 * each layer in list order, with the optional axis drawn first underneath. When the progress layer
 * is seekable, the horizontal touch position becomes a value, and a listener is told when seeking
 * starts, changes and stops.
 */
package com.ls.iris.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.ls.iris.apps.recorder.light.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A view that draws an audio waveform, a play position and tags as layers over an optional horizontal axis.
 *
 * Touching the view moves the play position; a fast swipe to the left jumps back to the start.
 */
public class WaveformView extends View  implements WaveformHost {

    // Current Object State
    private WaveRenderer waveRenderer;
    /**
     * The tag layer is built with a reference to the wave renderer, so it depends on the
     * renderer's state.
     */
    private TagLayer tagLayer;
    private ProgressLayer progressLayer;

    /**
     * Holds the same three layer objects as the fields above, in the order used for measure,
     * layout and draw.
     */
    private List<WaveformLayer> layers;

    // Misc
    private Paint axisPaint;
    private boolean axisVisible;

    /**
     * Only non-null between ACTION_DOWN and ACTION_UP of a seek gesture, and it is recycled on UP.
     */
    private VelocityTracker velocityTracker;
    private OnSeekListener seekListener;

    public WaveformView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public WaveformView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(attributeSet, 0);
    }

    public WaveformView(Context context, AttributeSet attributeSet, int ds) {
        super(context, attributeSet, ds);
        initAttributes(attributeSet, ds);
    }

    private void drawAxis(Canvas canvas) {
        // Integer division puts the axis on the middle row; for example, a height of 201 gives y
        // 100.
        float y = getHeight() / 2;
        // Adding getScrollX keeps the line across the visible area even when the view is scrolled.
        canvas.drawLine(getScrollX(), y, getScrollX() + getWidth(), y, axisPaint);
    }

    private void initAttributes(AttributeSet attributes, int defStyle) {
        // Layers must exist before anything else, because every later call, including loadDemoData
        // below, forwards to them.
        setupLayers(attributes, defStyle);

        axisPaint = new Paint();
        // Defaults
        axisPaint.setColor(Color.GRAY);
        Resources res = getContext().getResources();

        TypedArray attr = getContext().obtainStyledAttributes(attributes, R.styleable.WaveformView, defStyle, 0);

        // Resource defaults apply when the attribute is absent.
        axisVisible = attr.getBoolean(R.styleable.WaveformView_waveformAxisVisible, res.getBoolean(R.bool.default_waveform_axis_visible));
        axisPaint.setStrokeWidth(attr.getDimensionPixelSize(R.styleable.WaveformView_waveformAxisStrokeWidth, res.getDimensionPixelSize(R.dimen.default_waveform_axis_stroke_width)));
        axisPaint.setColor(attr.getColor(R.styleable.WaveformView_waveformAxisColor, res.getColor(R.color.default_waveform_axis_color)));

        // The TypedArray must be recycled once it has been read.
        attr.recycle();

        // Only the layout editor preview gets demo data; at runtime the view starts empty.
        if (isInEditMode()) {
            loadDemoData();
        }
    }

    protected void loadDemoData() {
        // Basic cool sound demonstration
        setSampleTiming(8, 1024, 1);
        // 8192 bytes hold 4096 shorts, which is why the loop runs capacity / 2 times; the fixed
        // seed makes the preview look the same every time.
        ByteBuffer theDummyBuffer = ByteBuffer.allocate(8192);
        Random dummy = new Random(1024);

        int runBound = theDummyBuffer.capacity() / 2;

        for (int i = 0; i < runBound; i++) {
            theDummyBuffer.putShort((short) dummy.nextInt(Short.MAX_VALUE));
        }
        // This overrides the timing set at the start of the method, so the samples are appended
        // with an offset of 4000, a step of 1024 and 2 samples per bin.
        setSampleTiming(4000, 1024, 2);
        waveRenderer.appendSamples(theDummyBuffer.array(), 0, theDummyBuffer.capacity());
        tagLayer.addTag(System.currentTimeMillis() + 100);
    }

    public void setWindow(int offset, int length) {
        waveRenderer.setWindow(offset, length);
    }

    public void setSampleTiming(long timeOffset, int step, int samplesPerBin) {
        waveRenderer.setSampleTiming(timeOffset, step, samplesPerBin);
    }

    @SuppressLint("WrongCall")
    protected void drawLayers(Canvas canvas) {
        // Layers are drawn in the order they were added.
        for (int i = 0; i < layers.size(); i++) {
            // Later layers paint over earlier ones, so tags end up above the progress marker,
            // which is above the wave.
            layers.get(i).onDraw(canvas);
        }
    }

    protected void setupLayers(AttributeSet attributes, int defStyle) {
        layers = new ArrayList<>(2);
        waveRenderer = new WaveRenderer(this);
        tagLayer = new TagLayer(this, waveRenderer);
        progressLayer = new ProgressLayer(this);
        layers.add(waveRenderer);
        layers.add(progressLayer);
        layers.add(tagLayer);
        for (WaveformLayer l : layers) {
            // Each layer reads its own styled attributes from the same set and default style.
            l.readAttributes(attributes, defStyle);
        }
    }

    public void appendSamples(byte[] buffer, int offset, int length) {
        waveRenderer.appendSamples(buffer, offset, length);
    }

    public void setSamplesAnimated(byte[] buffer, int offset, int length, int durationMillis) {
        // The fade-in runs only when the renderer had no samples before this call, so replacing
        // existing samples does not flash.
        boolean cancelling = waveRenderer.isEmpty();
        waveRenderer.setSamples(buffer, offset, length, durationMillis);
        if (cancelling) {
            // ObjectAnimator drives the renderer through a setter named setAlpha, from transparent
            // to opaque over 300 ms.
            ObjectAnimator.ofInt(waveRenderer, "alpha", 0, 255).setDuration(300).start();
        }
    }

    public boolean removeTag(long timeOffset) {
        return tagLayer.removeTag(timeOffset);
    }

    public long addTag(long timeOffset) {
        return tagLayer.addTag(timeOffset);
    }

    public int getMax() {
        return progressLayer.getMax();
    }

    public int getValue() {
        return progressLayer.getValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (axisVisible) {
            drawAxis(canvas);
        }

        drawLayers(canvas);
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < layers.size(); i++) {
            layers.get(i).onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int runBound = layers.size();
        for (int i = 0; i < runBound; i++) {
            // Layers measure first, then the view takes the spec sizes as they are, whatever the
            // measure mode.
            layers.get(i).onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(specWidth, specHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        // A disabled view returns false, so it does not consume the touch.
        if (!isEnabled()){
            return result;
        }

        if (progressLayer.isSeekable()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        // The tracker is reused rather than reallocated when a new gesture begins.
                        velocityTracker.clear();
                    }
                    if (seekListener != null) {
                        seekListener.onSeekStarted(this);
                    }
                }
				/*$FALL-THROUGH$*/
                case MotionEvent.ACTION_MOVE: {
                    // After ACTION_DOWN, control falls through to here, so the first touch seeks
                    // at once and also feeds the tracker.
                    velocityTracker.addMovement(event);

                    // A unit of 1000 gives velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = VelocityTrackerCompat.getXVelocity(velocityTracker,
                            event.getPointerId(0));

                    // The touch x is scaled to the position range: with a width of 400, a max of
                    // 1000 and x at 100, the value is 250; dragging left of the view gives a
                    // negative value, which is ignored below.
                    int value = (int)(event.getX() / (getWidth()) * progressLayer.getMax());

                    if (value >= 0) {
                        // A swipe left faster than 3600 px/s resets the value to 0, starts a 200
                        // ms animation and still sets 0 immediately, so listeners see the jump
                        // right away.
                        if (xVelocity < -3600) {
                            value = 0;
                            setValueAnimated(value);
                        }
                        progressLayer.setValue(value);

                        if (seekListener != null) {
                            // Passing true marks the change as coming from touch, unlike setValue.
                            seekListener.onValueChanged(this, value, true);
                        }
                    }

                    result = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The tracker is released and nulled so the next ACTION_DOWN obtains a new
                    // one.
                    velocityTracker.recycle();
                    velocityTracker = null;

                    if (seekListener != null) {
                        seekListener.onSeekStopped(this);
                    }
                    result = true;
                    break;
                }
                default: {
                    // Other actions are handled by the base View.
                    result = super.onTouchEvent(event);
                }
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    public void setAxisColor(int color) {
        axisPaint.setColor(color);
        invalidate();
    }

    public void setMax(int maxValue) {
        // Zero is accepted; a negative max throws rather than reaching the progress layer.
        if (maxValue >= 0) {
            progressLayer.setMax(maxValue);
        } else {
            throw new IllegalArgumentException("Value can't be less than 0");
        }
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void setPlayPositionVisible(boolean visible) {
        progressLayer.setPlayPositionVisible(visible);
    }

    public void setTagDrawable(int resId) {
        tagLayer.setTagDrawable(resId);
    }

    public void setTags(List<Long> tags) {
        tagLayer.setTags(tags);
    }

    public void setValue(int value) {
        progressLayer.setValue(value);
        if (seekListener != null) {
            // Passing false tells the listener the change came from code, not from touch.
            seekListener.onValueChanged(this, value, false);
        }
    }

    public void setValueAnimated(int value) {
        // ObjectAnimator calls setValue on each frame, so the listener gets a non-touch update for
        // every step of the 200 ms animation.
        ObjectAnimator.ofInt(this, "value", progressLayer.getValue(), value).setDuration(200).start();
    }

    /**
     * Updates the color used in drawing the wave
     */
    public void setWaveColor(int color) {
        waveRenderer.setWaveColor(color);
    }
}
