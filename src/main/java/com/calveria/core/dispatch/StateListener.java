package com.calveria.core.dispatch;

/**
 * Called under the dispatcher's read lock, so the state stays fixed during the call.
 */
public interface StateListener {
	
	/**
	 * Receives the dispatcher's current state
	 * @param s - the current state
	 */
	public void onStateChanged(DispatchState s);
	
}
