/*
 * Routes an UnlockRequest result to the StateDispatcher, the message display and the callback web
 * services. onUnlockResult saves the dispatcher messages, shows failure messages, and queues a
 * feature callback once the dispatcher is ready. It then shows success messages and, when a code
 * is present, branches on the result status: success delivers the code contents on the UI thread,
 * conditional with code features queues a code callback, and any other case reports a code error.
 * onUnlockError passes on only errors that carry a code.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Logger;
import com.renbetix.core.common.ResultStatus;
import com.calveria.core.common.TaskQueue;
import com.calveria.core.dispatch.SavableRunnable;
import com.calveria.core.dispatch.StateDispatcher;

/**
 * Default code unlock result handler.
 */
final class DefaultResultHandler implements ResultHandler {

    StateDispatcher runtimeManager;

    Context context;

    CodeContentsListener listener;

    protected DefaultResultHandler(StateDispatcher runtimeManager, Context context, CodeContentsListener listener) {
	if (runtimeManager == null) {
	    throw new NullPointerException("runtimeManager==null");
	}

	if (context == null) {
	    throw new NullPointerException("context==null");
	}

	this.runtimeManager = runtimeManager;
	this.context = context;
	// The listener may be null, so every callback checks it; on success the message is displayed
	// instead.
	this.listener = listener;
    }

    @Override
    public final void onUnlockResult(final UnlockRequest unlockRequest) {
	if (!unlockRequest.messages.isEmpty()) {
	    for (Content message : unlockRequest.messages) {
		runtimeManager.saveTask(message);
	    }
	}

	if (!unlockRequest.failureMessages.isEmpty()) {
	    // displays failure messages
	    for (Content message : unlockRequest.failureMessages) {
		MessageDisplayer.display(message);
	    }
	}

	if (unlockRequest.hasFeatures()) {
	    // The enqueue waits until the dispatcher is ready, and the catch inside run logs a failure
	    // to build the web service instead of throwing it out of the runnable.
	    runtimeManager.runIfReady(new Runnable() {
		@Override
		public final void run() {
		    try {
			TaskQueue.getInstance(context).enqueue(
				new CallbackWebservice(context, new CallbackListener(), unlockRequest.features));
		    } catch (Exception e) {
			Logger.error("Error while building callback ws", e);
		    }
		}
	    });
	}

	for (Content message : unlockRequest.successMessages) {
	    // displays regular message
	    MessageDisplayer.display(message);
	}
	if (unlockRequest.hasCode()) {
	    if (unlockRequest.result == ResultStatus.SUCCESS) {
		// The SavableRunnable also supplies the message through toMessage; a false return from
		// postToUi is only logged.
		if (!runtimeManager.postToUi(new SavableRunnable() {
		    @Override
		    public final Content toMessage() {
			return unlockRequest.message;
		    }

		    @Override
		    public final void run() {
			if (listener != null) {
			    listener.onCodeContents(unlockRequest.code, unlockRequest.message);
			} else {
			    MessageDisplayer.display(unlockRequest.message);
			}
		    }
		})) {
		    Logger.warn("urlSchemeCodeUnlockFeature send fail");
		}
	    } else if (unlockRequest.result == ResultStatus.CONDITIONAL && unlockRequest.hasCodeFeatures()) {
		runtimeManager.runIfReady(new Runnable() {
		    @Override
		    public final void run() {
			try {

			    TaskQueue.getInstance(context).enqueue(
				    new CodeCallbackWebservice(context, unlockRequest.code, true,
					    new CodeCallbackDispatcher(runtimeManager, listener),
					    unlockRequest.codeFeatures));
			} catch (Exception e) {
			    Logger.error("Error while building code callback ws", e);
			}
		    }
		});

	    } else {
		runtimeManager.postToUi(new Runnable() {
		    @Override
		    public final void run() {
			if (listener != null) {
			    // Example: an INVALID result maps to INVALID_CODE, while any other status reaching
			    // here, such as CONDITIONAL with no code features, maps to UNEXPECTED_ERROR.
			    ErrorType errorType = unlockRequest.result == ResultStatus.INVALID ? ErrorType.INVALID_CODE
				    : ErrorType.UNEXPECTED_ERROR;
			    listener.onCodeError(unlockRequest.code, errorType, unlockRequest.callback);
			}
		    }
		});
	    }
	}

    }

    @Override
    public final void onUnlockError(final ErrorType errorType, final String code) {
	// Errors with a null code are dropped and never reach the listener.
	if (code != null) {
	    runtimeManager.postToUi(new Runnable() {
		@Override
		public final void run() {
		    if (listener != null) {
			listener.onCodeError(code, errorType, null);
		    }
		}
	    });

	}
    }
}
