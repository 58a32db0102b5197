/*
 * Runnable that hands one engine state to a listener's onStateChanged on whichever thread runs it.
 */
package com.ls.iris.engines.soundprocessing;

final class StateChangeTask implements Runnable
{
	private final EngineListener listener;
	private final EngineState state;

	StateChangeTask(EngineListener listener, EngineState state)
	{
		this.listener = listener;
		this.state = state;
	}

	@Override
	public void run()
	{
		listener.onStateChanged(state);
	}
}
