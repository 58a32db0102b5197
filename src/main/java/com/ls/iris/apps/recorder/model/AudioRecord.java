/*
 * A mutable holder for one recording's creation date, title, file and duration.
 */
package com.ls.iris.apps.recorder.model;

import java.io.File;
import java.util.Date;

public class AudioRecord {
	
	/**
	 * All fields start as null or 0 and are set only through the setters; there is no validation.
	 */
	private Date mDateCreated;
	private String mTitle;
	private File mPath;
	private long mDuration;
	
	/**
	 * Returns the stored Date itself, not a copy, so changing it changes this record.
	 */
	public Date getDateCreated() {
		return mDateCreated;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public File getPath() {
		return mPath;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setDateCreated(Date mDateCreated) {
		this.mDateCreated = mDateCreated;
	}
	
	public void setDuration(long mDuration) {
		this.mDuration = mDuration;
	}
	
	public void setPath(File mPath) {
		this.mPath = mPath;
	}
	
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	
}
