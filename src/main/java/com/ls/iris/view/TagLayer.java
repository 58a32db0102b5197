/*
 * Keeps time-stamped tags over the waveform and draws each one as a full-height vertical line,
 * with an optional drawable and a numeric label under it. Each draw converts a tag's time to an x
 * position from WaveRenderer's end time and mode. The tags are held in an ordered list and a map
 * keyed by time, and add, remove and set update both together. readAttributes creates the paints
 * and both collections, so it must run before any tag call. Saving writes the tags as parcelables,
 * and restoring re-adds them by time only.
 */
package com.ls.iris.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class TagLayer extends WaveformLayer {

	private Rect bounds;
	/**
	 * The list keeps insertion order, which sets the labels and draw order. The map finds a tag by
	 * its time for removal.
	 */
	private ArrayList<AudioTag> tags;
	private android.support.v4.util.LongSparseArray<AudioTag> tagsById;
	private Paint linePaint;
	private Paint textPaint;
	private Drawable tagDrawable;

	private float tagTop;
	private Rect textBounds;
	private int height;
	private int verticalGap;
	private int drawableWidth;
	private int drawableHeight;

	private WaveRenderer waveform;

	static final class AudioTag implements Parcelable {

		public long time;

		public float x;
		public float y;

		public String label;

		public AudioTag() {}

		/**
		 * Fields are read in the same order writeToParcel writes them (time, label, x, y). The two
		 * methods must stay in step.
		 */
		AudioTag(Parcel in) {
			time = in.readLong();
			label = in.readString();
			x = in.readFloat();
			y = in.readFloat();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(time);
			out.writeString(label);
			out.writeFloat(x);
			out.writeFloat(y);
		}

		public static final Parcelable.Creator<AudioTag> CREATOR
				= new Parcelable.Creator<AudioTag>() {

			@Override
			public AudioTag createFromParcel(Parcel in) {
				return new AudioTag(in);
			}

			@Override
			public AudioTag[] newArray(int size) {
				return new AudioTag[size];
			}
		};

	}

	private void drawTags(Canvas canvas) {
		int count = tags.size();
		for (int i = 0; i < count; i++) {
			drawTag(canvas, tags.get(i));
		}
	}

	private void validateTags() {
		int count = tags.size();

		if (tagDrawable == null || count <= 1) {
			return;
		}
	}

	/**
	 * Taken from the bounds that onLayout sets, so it is 0 before the first layout.
	 */
	private int getWidth() {
		return bounds.width();
	}

	private int getHeight() {
		return bounds.height();
	}

	/**
	 * A time of -1 places the tag at the renderer's current end time. Any other value is used as
	 * given. notify=false skips the redraw so that setTags can insert many tags with no redraw for
	 * each one.
	 */
	protected long insertTag(long time, boolean notify) {
		AudioTag tag = new AudioTag();
		if (time == -1) { // end time
			tag.time = waveform.getEndTime();
			tag.x = getWidth();
		} else {
			tag.time = time;
		}
		if (tagDrawable != null) {
			if (height > 0) {
				// This sets the drawable's bottom at the vertical middle. For example, a height of
				// 200 with a 40 px drawable gives y 60. The drawable must be set, and layout done,
				// before insertion, otherwise y stays 0.
				tag.y = getHeight() / 2.0F - tagDrawable.getIntrinsicHeight();
			}
		}
		// Labels are 1-based positions at insertion, so the third tag added is "3". Removing a tag
		// does not renumber the others.
		tag.label = String.valueOf(tags.size() + 1);
		tags.add(tag);
		// A second tag at the same time replaces the map entry but stays in the list, so removeTag
		// finds only the newest one.
		tagsById.put(tag.time, tag);
		if (notify) {
			validateTags();
			invalidateHost();
		}
		return tag.time;
	}
	
	@Override
	protected Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("tags", tags);
		return bundle;
	}

	public void setTagDrawable(int id) {
		tagDrawable = getHostContext().getResources().getDrawable(id);
		// The bounds start at the origin at the intrinsic size, so drawTag can place the drawable
		// just by translating the canvas to the tag's x and y.
		tagDrawable.setBounds(0, 0, tagDrawable.getIntrinsicWidth(),
				tagDrawable.getIntrinsicHeight());
		drawableWidth = tagDrawable.getIntrinsicWidth();
		drawableHeight = tagDrawable.getIntrinsicHeight();
	}
	
	@Override
	protected void onSizeChanged(int w, int h) {}

	@Override
	protected void onDraw(Canvas canvas) {
		drawTags(canvas);
	}

	protected void drawTag(Canvas canvas, AudioTag tag) {
		// In continuous mode the right edge is the end time, and tags sit to its left by their
		// age. For example, 500 pixels over 10 s gives a mult of 50 px/s. A tag 2000 ms before the
		// end lies 50/1000*2000 = 100 px left of the right edge, so on a 600 px view x is 500.
		if (waveform.getMode() == WaveformMode.CONTINUOUS) {
			float pixels = waveform.getPixelCount();
			float duration = waveform.getDurationSeconds(); // sec
			float mult = pixels / (duration);
			long offset = waveform.getEndTime() - tag.time;
			tag.x = (int) (getWidth() - mult / 1000.0F * offset);
		} else {
			// In static mode, time maps linearly across the width. For example, 3000 of 12000 on
			// an 800 px view gives x 200.
			tag.x = (int) ((tag.time / (float) waveform.getEndTime())
						* getWidth());
		}
		float tcHeight = 0;
		float tcWidth = linePaint.getStrokeWidth();
		if (tagDrawable != null) {
			tcWidth = tagDrawable.getIntrinsicWidth();
			tcHeight = tagDrawable.getIntrinsicHeight();
		}
		// Skips tags that lie wholly to the left of the view or start past its right edge.
		if (tag.x + tcWidth < 0 || tag.x > getWidth()) {
			return;
		}
		canvas.drawLine(tag.x, 0, tag.x, getHeight(), linePaint);
		if (tagDrawable != null) {
			// save and restore bracket the translate so that the next tag is not drawn offset by
			// this one.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(tag.x, tag.y);
			tagDrawable.draw(canvas);
			float textPadding = tcHeight * .1f;
			// The text baseline sits below the drawable: the height of "99" plus the drawable's
			// height plus 10% of it as padding. The text starts a quarter of the drawable's width
			// in.
			canvas.drawText(tag.label, tcWidth / 4, textBounds.height() + tcHeight + textPadding, textPaint);
			canvas.restore();
		}
	}

	@Override
	protected void restoreState(Bundle savedState) {
		if (savedState != null) {
			// The class loader must be set before the Bundle can rebuild AudioTag objects.
			savedState.setClassLoader(TagLayer.class.getClassLoader());
			List<AudioTag> tags = savedState.getParcelableArrayList("tags");
			if (tags != null) {
				for (AudioTag tag : tags) {
					// Only the time is reused. The label and position are computed again in list
					// order, and each add redraws the host.
					addTag(tag.time);
				}
			}
		}
	}

	TagLayer(WaveformHost host, WaveRenderer waveform) {
		super(host);
		this.waveform = waveform;
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyleAttr) {
		Resources r = getHostContext().getResources();
		TypedArray a = getHostContext().obtainStyledAttributes(attrs,
				ResStyleable.WaveformView, defStyleAttr, 0);
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(a.getDimension(
				ResStyleable.WaveformView_waveformTagStrokeWidth, r
						.getDimension(ResDimen.default_waveform_tag_stroke_width)));

		textPaint = new Paint();
		textPaint.setTextSize(a
				.getDimension(ResStyleable.WaveformView_waveformTagTextSize, r
						.getDimension(ResDimen.default_waveform_tag_textsize)));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		textPaint.setColor(a.getColor(
				ResStyleable.WaveformView_waveformTagTextColor, r
						.getColor(ResColor.default_waveform_tag_text_color)));

		verticalGap = a.getDimensionPixelOffset(
				ResStyleable.WaveformView_waveformTagVerticalGap, r
						.getDimensionPixelOffset(ResDimen.default_waveform_tag_vertical_gap));

		a.recycle();

		textBounds = new Rect();
		// Measuring "99" gives a fixed text height for placing every label, whatever its digits.
		textPaint.getTextBounds("99", 0, 2, textBounds);

		// The collections are created here, not in the constructor, so adding tags before
		// readAttributes fails.
		tags = new ArrayList<>();
		tagsById = new android.support.v4.util.LongSparseArray<>();
		bounds = new Rect();
	}

	public void setTags(List<Long> tags) {
		// Both collections are cleared together to keep them matched. Nothing here redraws, so the
		// new tags show on the next draw of the host.
		this.tags.clear();
		this.tagsById.clear();
		for (Long time : tags) {
			insertTag(time, false);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
		height = getHeight();
		if (tagDrawable != null) {
			tagTop = (height - tagDrawable.getIntrinsicHeight()) / 2f;
		}
		// Recomputes every x for the new width, using the same linear mapping as static mode.
		updateTagPositions();
		validateTags();
	}

	public boolean removeTag(long time) {
		// Returns true only when a tag with that exact time exists, and redraws only in that case.
		AudioTag tag = tagsById.get(time);
		boolean removed = false;
		if (tag != null) {
			tags.remove(tag);
			tagsById.remove(time);
			invalidateHost();
			removed = true;
		}
		return removed;
	}

	public long addTag(long time) {
		return insertTag(time, true);
	}
	
	public void updateTagPositions() {
		int count = tags.size();
		long endTime = waveform.getEndTime();
		for (int i = 0; i < count; i++) {
			AudioTag tag = tags.get(i);
			tag.x = (int) ((tag.time / (float) endTime)
					* getWidth());
		}		
	}

}
