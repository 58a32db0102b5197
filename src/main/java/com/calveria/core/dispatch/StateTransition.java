package com.calveria.core.dispatch;

/**
 * Applied while the dispatcher holds its write lock, so the read and update are one step.
 */
public interface StateTransition {
	/**
	 * Computes the next state of the StateDispatcher from its current state.
	 * @param s - the current state
	 * @return the new state, or null to leave the state unchanged
	 */
	public DispatchState apply(DispatchState s);
}
