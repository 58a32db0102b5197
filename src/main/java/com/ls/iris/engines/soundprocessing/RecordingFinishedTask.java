/*
 * Posted by the recorder thread when a kept recording ends. When run, it passes the finished file,
 * its format listener, the collected tags and whether tagging was enabled to the service's
 * onStartRecording. The service is held weakly, and the task does nothing once it has been
 * collected.
 */
package com.ls.iris.engines.soundprocessing;

import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import java.lang.ref.WeakReference;

final class RecordingFinishedTask implements Runnable
{
	private final WeakReference<AbstractSoundProcessingService> engineRef;
	private final RecordingFile file;
	private final RecordFormat listener;
	private final TagsCollection2 tags;
	private final boolean tagged;

	RecordingFinishedTask(
			AbstractSoundProcessingService context, RecordingFile file, RecordFormat listener,
			TagsCollection2 tags, boolean tagged)
	{
		this.engineRef = new WeakReference<AbstractSoundProcessingService>(context);
		this.file = file;
		this.listener = listener;
		this.tags = tags;
		this.tagged = tagged;
	}

	@Override
	public void run()
	{
		AbstractSoundProcessingService service = engineRef.get();
		if (service != null)
			service.onStartRecording(file, listener, tags, tagged);
	}
}
