/*
 * Relays code-unlock outcomes through a StateDispatcher to an optional CodeContentsListener. When
 * no listener is set, the contents are unlocked directly.
 */
package com.calveria.core;

import com.calveria.core.common.Logger;
import com.calveria.core.dispatch.SavableRunnable;
import com.calveria.core.dispatch.StateDispatcher;

final class CodeCallbackDispatcher implements CodeCallbackListener {

    private StateDispatcher runtimeManager;
    /**
     * May be null. Both callbacks check it when the runnable runs, not when it is posted.
     */
    CodeContentsListener listener;

    protected CodeCallbackDispatcher(StateDispatcher runtimeManager, CodeContentsListener listener) {
        if (runtimeManager == null) {
            throw new NullPointerException("runtimeManager==null");
        }

        this.runtimeManager = runtimeManager;
        this.listener = listener;
    }

    @Override
    public final void onCodeUnlocked(final PromoCodeResult result) {
        // The runnable is savable, and toMessage exposes the unlocked contents. A false return
        // from postToUi is only logged, with no retry.
        if (!runtimeManager.postToUi(new SavableRunnable() {
            @Override
            public Content toMessage() {
                return result.contents;
            }

            @Override
            public void run() {
                if (listener != null) {
                    listener.onCodeContents(result.code, result.contents);
                } else {
                    ContentUnlocker.unlock(result.contents);
                }
            }
        })) {
            Logger.debug("urlSchemeCodeCallbackUnlockFeature send fail");
        }
    }

    @Override
    public final void onCodeError(final String code, final ErrorType errorType, final ErrorDetails infos) {
        // The boolean from postToUi is ignored here, and with no listener the error is dropped.
        runtimeManager.postToUi(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCodeError(code, errorType, infos);
                }
            }
        });
    }
}
