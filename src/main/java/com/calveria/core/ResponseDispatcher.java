/*
 * Passes the result of an unlock-code request to the caller's UnlockCallback on the UI thread,
 * tagging each event with the submitted code. Both outcomes are wrapped in tasks posted through
 * the StateDispatcher. The constructor rejects null arguments, so the posted tasks can use the
 * fields without checks.
 */
package com.calveria.core;

import com.calveria.core.common.Logger;
import com.calveria.core.dispatch.SavableRunnable;
import com.calveria.core.dispatch.StateDispatcher;

/**
 * Listens to unlock code webservice events and forwards them to the
 * {@link StateDispatcher}
 * 
 */
final class ResponseDispatcher implements UnlockCodeListener {
	private StateDispatcher runtimeManager;
	String code;
	UnlockCallback listener;

	/**
	 * Creates a listener which forwards the events to the Ui thread
	 * 
	 * @param runtimeManager
	 * @param code
	 * @param response
	 */
	protected ResponseDispatcher(StateDispatcher runtimeManager, String code, UnlockCallback response) {
		if (runtimeManager == null) {
			throw new NullPointerException("runtimeManager==null");
		}
		if (code == null) {
			throw new NullPointerException("code==null");
		}
		if (response == null) {
			throw new NullPointerException("listener==null");
		}
		this.runtimeManager = runtimeManager;
		this.code = code;
		this.listener = response;
	}

	@Override
	public final void onError(final ErrorType errorType, final ErrorDetails errorDetails) {
		runtimeManager.postToUi(new Runnable() {

			@Override
			public final void run() {
				listener.onUnlockFailed(code, errorType, errorDetails);
			}
		});
	}

	@Override
	public final void onSuccess(final UnlockResult result) {
		// Unlike the error path, success is posted as a SavableRunnable, which also exposes the
		// unlocked contents through toMessage.
		SavableRunnable msg = new SavableRunnable() {

			@Override
			public final Content toMessage() {
				return result.contents;
			}

			@Override
			public final void run() {
				listener.onUnlocked(code, result.contents);
			}
		};
		// When postToUi returns false the task is not run and the callback is never reached; only
		// this log line records it.
		if (!runtimeManager.postToUi(msg)) {
			Logger.info("Unlock WS response send fail");
		}
	}

}
