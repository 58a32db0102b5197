/*
 * Runnable that hands one replay progress percentage to an engine listener on whichever thread
 * runs it.
 */
package com.ls.iris.engines.soundprocessing;

final class ProgressTask implements Runnable
{
	private final EngineListener listener;
	private final int progress;

	ProgressTask(EngineListener listener, int progress)
	{
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public void run()
	{
		listener.onProgress(progress);
	}
}
