/*
 * Relays restore outcomes to a RestoreCallback on the UI thread through the StateDispatcher. On
 * success it hands over the restored primary and secondary item lists; on failure it hands over
 * the ErrorType.
 */
package com.calveria.core;

import com.calveria.core.common.Logger;
import com.calveria.core.dispatch.StateDispatcher;

/**
 * An implementation of the listener that forward the call to the Ui thread
 * 
 */
final class RestoreListenerAdapter implements RestoreListener {
	private StateDispatcher runtimeManager;
	RestoreCallback listener;

	protected RestoreListenerAdapter(StateDispatcher runtimeManager,
			RestoreCallback listener) {
		if (runtimeManager == null) {
			throw new NullPointerException("runtimeManager==null");
		}
		if (listener == null) {
			throw new NullPointerException("listener==null");
		}
		this.runtimeManager = runtimeManager;
		this.listener = listener;
	}

	@Override
	public final void onRestoreSuccess(final RestoreResult result) {
		// When postToUi returns false, the callback is skipped and only a warning is logged, so
		// the restored items are not delivered.
		if (!runtimeManager.postToUi(new Runnable() {
			@Override
			public final void run() {
				listener.onRestored(result.primaryItems, result.secondaryItems);
			}
		})) {
			Logger
					.warn(
							false,
							"Unable to call restore listener due to Warden stop, restore has fail");
		}
	}

	@Override
	public final void onRestoreError(final ErrorType errorType) {
		runtimeManager.postToUi(new Runnable() {

			@Override
			public final void run() {
				listener.onRestoreFailed(errorType);
			}
		});
	}
}
