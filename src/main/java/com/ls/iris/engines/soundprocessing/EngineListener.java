package com.ls.iris.engines.soundprocessing;

/**
 * Listener that gets notified about engine state changes and replay
 * progress.
 * 
 */
public interface EngineListener
{
	/**
	 * Percentage of the replay buffer consumed, from 0 to 100.
	 */
	public void onProgress(final int percentage);

	public void onStateChanged(final EngineState newState);
}
