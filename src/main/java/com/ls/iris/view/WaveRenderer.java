/*
 * Stores audio samples in a circular byte buffer and draws them as vertical amplitude lines in
 * STATIC or CONTINUOUS mode. setSampleTiming or setWindow must allocate the buffer before samples
 * arrive. appendSamples switches to CONTINUOUS and advances endTime, while setSamples switches to
 * STATIC and sets endTime directly. Drawing skips samples by sampleStep, which is recomputed once,
 * on the next pre-draw, from the laid-out width. TagLayer reads the end time, mode, pixel count
 * and duration to place its tags. Save and restore carry the timing, the buffer bytes, the end
 * time and the mode through a Bundle.
 */
package com.ls.iris.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.Arrays;

import com.ls.iris.common.util.CircularByteBuffer;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.view.util.SampleMath;

public class WaveRenderer extends WaveformLayer {

	private static final String TAG = LogUtils.getTag(WaveRenderer.class);

	private WaveformMode mode;
	private CircularByteBuffer sampleBuffer;
	/**
	 * The number of bytes per sample. getSample treats 2 as a 16-bit sample and any other value as
	 * a single byte.
	 */
	private int sampleSize;
	private int sampleRate;
	private long endTime;
	private long duration;

	/**
	 * Decimation factor: each drawn column uses one sample out of every sampleStep.
	 */
	private int sampleStep;
	private Paint wavePaint;
	private Path wavePath;
	private int height;
	int width;
	private Rect clipBounds = new Rect();
	private Paint selectedPaint;
	private int normalColor;
	private int normalAlpha;

	WaveRenderer(WaveformHost host) {
		super(host);
	}

	protected Bundle saveState() {
		Bundle savedState = new Bundle();
		savedState.putLong("duration", duration);
		savedState.putInt("sample_size", sampleSize);
		savedState.putInt("sample_rate", sampleRate);
		// Copies the count of bytes the buffer reports, reading each one with get(i), so that
		// restoreState can append them again.
		if (getSampleBuffer() != null) {
			int count = getSampleBuffer().getCount();
			byte[] buffer = new byte[count];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = getSampleBuffer().get(i);
			}
			savedState.putByteArray("wave_data", buffer);
		}
		savedState.putLong("end_time", endTime);
		savedState.putSerializable("mode", mode);
		return savedState;
	}

	protected void computeSampleStep(int minData) {
		// For example, a capacity of 88200 bytes with 2-byte samples gives 44100 samples. Over 400
		// pixels that is 110.25 per pixel, log2 gives 6, and the step is 64.
		float totalSamplesCount = (float) sampleBuffer.getCapacity() / sampleSize;
		float sampleStepF = totalSamplesCount / minData;
		// largest power of two not above the samples per pixel
		int log = (int) (Math.log(sampleStepF) / Math.log(2.0));
		sampleStep = (int) Math.pow(2.0, log);
		LogUtils.debug(TAG, "Sample step: " + sampleStep);
	}

	private short getSample(int step) {
		if (sampleSize == 2) {
			// The offset is in bytes. For example, a step of 64, column 3 and 2-byte samples read
			// the short at byte 384.
			return sampleBuffer.getShort(sampleStep * step * sampleSize);
		} else {
			return sampleBuffer.get(sampleStep * step);
		}
	}

	protected void onSizeChanged(int w, int h) {
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setSampleTiming(long duration, int sampleRate, int sampleSize) {
		// The buffer is replaced only when a parameter changes or none exists yet. A new buffer
		// drops every stored sample.
		if (this.duration != duration || this.sampleRate != sampleRate
				|| this.sampleSize != sampleSize || sampleBuffer == null) {
			LogUtils.debug(TAG, "Changed params, Duration: " + duration
					+ " Sample Rate: " + sampleRate + " SampleSize: "
					+ sampleSize);
			this.duration = duration;
			this.sampleRate = sampleRate;
			this.sampleSize = sampleSize;
			int bufferSize = SampleMath.computeBufferSize(this.duration, this.sampleSize,
					this.sampleRate);
			sampleBuffer = new CircularByteBuffer(bufferSize);
			getHostTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// The listener removes itself, so it runs only once. Returning true
							// lets the pending draw go ahead.
							getHostTreeObserver().removeOnPreDrawListener(this);
							// The width comes from onLayout. If layout has not happened, the
							// previous step is kept.
							if (width != 0) {
								computeSampleStep(width);
							}
							invalidateHost();
							return true;
						}
					});
		}
	}

	protected void onDraw(Canvas canvas) {
		if (sampleBuffer == null) {
			return;
		}
		switch (mode) {
		case STATIC:
			drawStatic(canvas);
			break;
		case CONTINUOUS:
			drawContinuous(canvas);
			break;
		default:
			throw new IllegalStateException("Unknown mode " + mode.name());

		}
	}

	private void drawContinuous(Canvas canvas) {
		float half = height / 2.0F;

		wavePath.reset();
		wavePath.moveTo(width, half);

		// Starts at the first byte of the newest sample and walks backward one column per
		// sampleStep samples. It stops at the left edge or at the start of the buffer.
		int xSampleFrom = sampleBuffer.getCount() - sampleSize;
		for (int x = width - 1; x >= 0 && xSampleFrom >= 0; x--) {
			short sample = sampleBuffer.getShort(xSampleFrom);

			xSampleFrom -= sampleSize * sampleStep;

			// The line is symmetric about the middle. For example, with half at 50, a sample of
			// 16384 gives about 25, so the line runs from y 25 to 75.
			float sampleHeight = sample / (float) Short.MAX_VALUE * half;
			wavePath.moveTo(x, half - sampleHeight);
			wavePath.lineTo(x, half + sampleHeight);

		}

		canvas.drawPath(wavePath, wavePaint);
	}

	/**
	 * setSampleTiming must come first because it allocates the buffer. endTime and mode are set
	 * last so the saved values replace what the append changed; a state without a mode stays
	 * CONTINUOUS.
	 */
	@Override
	protected void restoreState(Bundle savedState) {
		if (savedState != null) {
			long duration = savedState.getLong("duration");
			int sampleRate = savedState.getInt("sample_rate");
			int sampleSize = savedState.getInt("sample_size");
			setSampleTiming(duration, sampleRate, sampleSize);
			byte[] buffer = savedState.getByteArray("wave_data");
			if (buffer != null) {
				appendSamples(buffer, 0, buffer.length);
			}
			endTime = savedState.getLong("end_time");
			WaveformMode savedMode = (WaveformMode) savedState.getSerializable("mode");
			if (savedMode != null) {
				mode = savedMode;
			}
		}
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyleAttr) {
		// STATIC is the mode until samples are appended.
		mode = WaveformMode.STATIC;

		wavePath = new Path();

		wavePaint = new Paint();
		wavePaint.setColor(0xFF33B5E5);
		wavePaint.setAntiAlias(false);
		wavePaint.setStrokeWidth(2);
		wavePaint.setStrokeCap(Paint.Cap.BUTT);
		wavePaint.setStyle(Paint.Style.STROKE);

		// The selected paint copies the wave paint's style and width, then gets its own color
		// below.
		selectedPaint = new Paint(wavePaint);

		Resources r = getHostContext().getResources();
		TypedArray a = getHostContext().obtainStyledAttributes(attrs,
				ResStyleable.WaveformView, defStyleAttr, 0);

		normalColor = a.getColor(ResStyleable.WaveformView_waveformColorNormal,
				r.getColor(ResColor.default_waveform_color_normal));
		wavePaint.setColor(normalColor);
		// Kept from the color's own alpha, since setColor also sets the paint's alpha.
		normalAlpha = wavePaint.getAlpha();
		int color = a.getColor(ResStyleable.WaveformView_waveformColorSelected,
				r.getColor(ResColor.default_waveform_color_selected));
		selectedPaint.setColor(color);

		float strokeWidth = a.getDimension(
				ResStyleable.WaveformView_waveformStrokeWidth,
				r.getDimension(ResDimen.default_waveform_stroke_width));
		wavePaint.setStrokeWidth(strokeWidth);
		selectedPaint.setStrokeWidth(strokeWidth);
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// These sizes are used by computeSampleStep and both draw paths.
		width = right - left;
		height = bottom - top;

		if (sampleBuffer == null) {
		}
	}

	protected void appendSamples(byte[] buffer) {
		if (sampleBuffer == null) {
			throw new IllegalStateException("Call setSampleTiming first");
		}
		sampleBuffer.write(buffer);
		// endTime grows by the duration SampleMath computes for this chunk, so it tracks the total
		// appended so far.
		endTime += SampleMath.computeDuration(buffer, sampleSize, sampleRate);
		invalidateHost();
	}

	public void appendSamples(byte[] buffer, int start, int length) {
		this.mode = WaveformMode.CONTINUOUS;
		// Arrays.copyOfRange pads with zeros when start + length goes past the array, and throws
		// when start is past its end.
		appendSamples(Arrays.copyOfRange(buffer, start, start + length));
	}

	/**
	 * Sets endTime directly instead of adding to it. Needs a buffer from setSampleTiming or
	 * setWindow first.
	 */
	public void setSamples(byte[] buffer, int offset, int length, int endTime) {
		this.mode = WaveformMode.STATIC;
		this.endTime = endTime;
		sampleBuffer.write(Arrays.copyOfRange(buffer, offset, offset + length));
		invalidateHost();
	}

	public void setWaveColor(int normalColor) {
		this.normalColor = normalColor;
		wavePaint.setColor(normalColor);		
		// Re-reading the alpha means a new color replaces any opacity that setAlpha set earlier.
		normalAlpha = wavePaint.getAlpha();
		invalidateHost();
	}

	/**
	 * The wave's opacity, 0..255; animated as "alpha" when samples first arrive.
	 */
	public void setAlpha(int alpha) {
		// Only the wave paint changes. The selected paint keeps its own alpha.
		wavePaint.setAlpha(alpha);
		invalidateHost();
	}

	public void setWindow(int minAmpl, int sampleSize) {
		// The buffer holds minAmpl samples of sampleSize bytes each. A step of 1 gives each stored
		// sample its own column in drawStatic.
		sampleBuffer = new CircularByteBuffer(minAmpl * sampleSize);
		this.sampleSize = sampleSize;
		this.sampleStep = 1;
	}

	protected void drawStatic(Canvas canvas) {
		float samplesCount = 0;
		if (sampleSize != 0) {
			// Integer division drops any trailing partial sample.
			samplesCount = sampleBuffer.getCount() / sampleSize;
		}

				canvas.getClipBounds(clipBounds);

				wavePath.reset();

				// Column i shows the sample at index i*sampleStep. It draws one vertical line of
				// height scaled to the sample, centered on the middle.
				for (int i = 0; i < samplesCount; i++) {
					if (i >= 0) {
						short sample = getSample(i);
						// height / 2 is integer division, so an odd height such as 101 centers at
						// 50.
						float topYPos = height / 2 + height/2 * (sample / (float)Short.MAX_VALUE);
						float bottomYPos = height / 2 - ((sample / (float)Short.MAX_VALUE) * (height / 2));
						wavePath.moveTo(i, topYPos);
						wavePath.lineTo(i, bottomYPos);
					}
				}
				canvas.drawPath(wavePath, wavePaint);
	}

	public long getEndTime() {
		return endTime;
	}

	public WaveformMode getMode() {
		return mode;
	}

	protected boolean isEmpty() {
		return sampleBuffer.isEmpty();
	}

	float getPixelCount() {
		if (sampleBuffer == null) {
			return 0;
		}
		// The number of columns the stored samples fill. For example, 88200 bytes at 2 bytes and a
		// step of 64 give about 689.
		return sampleBuffer.getCount() / (float) sampleSize / sampleStep;
	}

	float getDurationSeconds() {
		// Seconds held in the buffer. For example, 88200 bytes at 2 bytes and 44100 Hz is 1.0 s.
		return (sampleBuffer.getCount() / (float) sampleSize) / sampleRate;
	}
	
	public CircularByteBuffer getSampleBuffer() {
		return sampleBuffer;
	}

}
