/*
 * A File path that also carries a recording duration, a mutable field that stays at zero until
 * setDuration is called.
 */
package com.ls.iris.engines.soundprocessing.recorder.storage;

import java.io.File;

public class RecordingFile extends File {
	
	private static final long serialVersionUID = -1968316026773350942L;
	
	private long duration;
	
	public RecordingFile(String filename) {
		super(filename);
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

}
