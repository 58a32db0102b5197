package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

/**
 * The round start/pause/resume button of the recorder and the player. It shows the word for its
 * state (attributes textInitial, textPaused, textRunning), the elapsed time with the optional
 * total duration, and a suffix line such as the recording time left. While RUNNING a ripple
 * animates behind the text.
 */
public class MediaButton extends TextView {

    private final RippleAnimator ripple = new RippleAnimator(this);

    private MediaButtonState state = MediaButtonState.INITIAL;
    private CharSequence textInitial;
    private CharSequence textPaused;
    private CharSequence textRunning;
    private long time;
    private int duration;
    private CharSequence durationSuffix;

    public MediaButton(Context context) {
        this(context, null);
    }

    public MediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaButton);
        if (a.hasValue(R.styleable.MediaButton_button)) {
            setBackgroundDrawable(a.getDrawable(R.styleable.MediaButton_button));
        }
        textInitial = a.getText(R.styleable.MediaButton_textInitial);
        textPaused = a.getText(R.styleable.MediaButton_textPaused);
        textRunning = a.getText(R.styleable.MediaButton_textRunning);
        a.recycle();
        setGravity(Gravity.CENTER);
        setClickable(true);
        updateText();
    }

    public MediaButtonState getState() {
        return state;
    }

    public void setState(MediaButtonState state) {
        this.state = state;
        if (state == MediaButtonState.RUNNING) {
            ripple.start();
        } else {
            ripple.stop();
        }
        updateText();
    }

    /**
     * Elapsed time in seconds.
     */
    public void setTime(long seconds) {
        time = seconds;
        updateText();
    }

    /**
     * Total duration in seconds, shown after the elapsed time; 0 shows none.
     */
    public void setDuration(int seconds) {
        duration = seconds;
        updateText();
    }

    /**
     * The last line; null shows none.
     */
    public void setDurationSuffix(CharSequence suffix) {
        durationSuffix = suffix;
        updateText();
    }

    /**
     * Shows the remaining seconds as hours and minutes in the suffix line.
     */
    public void setTimeLeftAsHourMinute(long seconds) {
        long minutes = Math.max(0, seconds) / 60;
        setDurationSuffix(getResources().getString(R.string.d_h_d_min_left,
                minutes / 60, minutes % 60));
    }

    private void updateText() {
        CharSequence label = state == MediaButtonState.RUNNING ? textRunning
                : state == MediaButtonState.PAUSED ? textPaused : textInitial;
        StringBuilder text = new StringBuilder();
        if (label != null) {
            text.append(label).append('\n');
        }
        text.append(DateUtils.formatElapsedTime(time));
        if (duration > 0) {
            text.append(" / ").append(DateUtils.formatElapsedTime(duration));
        }
        if (durationSuffix != null) {
            text.append('\n').append(durationSuffix);
        }
        setText(text);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ripple.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ripple.draw(canvas);
        super.onDraw(canvas);
    }
}
