/*
 * Draws a play-position marker over the host view: a shaded rectangle from the left edge to the
 * progress point, with a vertical stroke line at that point. readAttributes builds both paints
 * from styled attributes, with resource defaults. onLayout records the size, and setValue moves
 * the marker as a fraction of max. Nothing is drawn until setPlayPositionVisible(true). That same
 * flag also decides isSeekable.
 */
package com.ls.iris.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;

public class ProgressLayer extends WaveformLayer {

	/**
	 * Progress is drawn as progress/max of the width. With the default of 100, progress reads as a
	 * percentage.
	 */
	private int max = 100;
	private int progress = 0;
	private boolean enabled;
	private Paint strokePaint;
	private Paint fillPaint;
	/**
	 * These are set only in onLayout. Both stay 0 until the first layout, so the marker has no
	 * size before then.
	 */
	private int viewWidth;
	private int viewHeight;

	ProgressLayer(WaveformHost host) {
		super(host);
	}

	/**
	 * Only this setter redraws. Call setMax and setPlayPositionVisible before it. Values are not
	 * clamped.
	 */
	public void setValue(int progress) {
		this.progress = progress;
		invalidateHost();
	}

	@Override
	protected void onSizeChanged(int w, int h) {}

	@Override
	protected void onDraw(Canvas canvas) {
		if (enabled) {
			// The float cast keeps the fraction from truncating. For example, progress 25 with max
			// 100 on a 400 px view gives ps 0.25 and x 100, so the shade covers 0..100 and the
			// line sits at 100.
			float ps = (float) progress / max;
			float x = viewWidth * ps;
			canvas.drawRect(0, 0, x, viewHeight, fillPaint);
			canvas.drawLine(x, 0, x, viewHeight, strokePaint);
		}
	}

	@Override
	protected void restoreState(Bundle savedState) {}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyleAttr) {
		// The paints are created here, so readAttributes must run before the first draw.
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		Resources r = getHostContext().getResources();
		TypedArray a  = getHostContext().obtainStyledAttributes(attrs,
				ResStyleable.WaveformView, defStyleAttr, 0);
		// getDimensionPixelSize rounds to whole pixels. The resource dimension is used when the
		// attribute is absent.
		strokePaint.setStrokeWidth(
				a.getDimensionPixelSize(ResStyleable.WaveformView_waveformPlayPosMarkerStrokeWidth, r
						.getDimensionPixelSize(ResDimen.default_waveform_play_pos_marker_stroke_width)));
		int c = a.getColor(ResStyleable.WaveformView_waveformPlayPosMarkerStrokeColor,
				r.getColor(ResColor.waveform_play_pos_marker_stroke_color));
		strokePaint.setColor(c);

		c = a.getColor(ResStyleable.WaveformView_waveformPlayPosMarkerShadeColor,
				r.getColor(ResColor.waveform_play_pos_marker_shade_color));
		fillPaint.setColor(c);

		// A TypedArray must be recycled after use and must not be read afterward.
		a.recycle();
	}
	
	public void setPlayPositionVisible(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Nothing is saved, and restoreState ignores its bundle. Progress, max and visibility are
	 * therefore lost on restore.
	 */
	@Override
	protected Bundle saveState() {
		return new Bundle();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		viewWidth = right - left;
		viewHeight = bottom - top;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	
	public int getValue() {
		return progress;
	}
	
	public int getMax() {
		return max;
	}
	
	/**
	 * The play position can be dragged only while it is visible.
	 */
	public boolean isSeekable() {
		return enabled;
	}
	
}
