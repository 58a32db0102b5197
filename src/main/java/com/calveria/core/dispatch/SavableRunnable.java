package com.calveria.core.dispatch;

import com.calveria.core.Content;

/**
 * Runnable which can be reduced into a {@link Content} for saving
 *
 */
public interface SavableRunnable extends Runnable {
	/**
	 * Called when the task cannot run because the dispatcher is not READY.
	 */
	public Content toMessage();
}
