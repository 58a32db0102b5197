package com.calveria.core;

import com.renbetix.core.common.Condition;
import com.renbetix.core.common.ResultStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a code unlock request.
 */
final class UnlockRequest {

    /**
     * Selects the branch in DefaultResultHandler.onUnlockResult: SUCCESS delivers the message,
     * CONDITIONAL sends codeFeatures, and any other value reports an error.
     */
    protected ResultStatus result;

    /**
     * What is being unlocked.
     */
    protected String code;

    /**
     * The message associated to the code contents.
     */
    protected Content message;

    /**
     * Handed to the listener only on the error branch, when the result is neither SUCCESS nor a
     * CONDITIONAL with features.
     */
    protected ErrorDetails callback;

    /**
     * Features sent through the code callback when the result is
     * conditional.
     */
    protected List<Condition> codeFeatures = new ArrayList<Condition>();

    /**
     * Messages displayed after the unlock.
     */
    protected List<Content> successMessages = new ArrayList<Content>();

    /**
     * Features opened by the code.
     */
    protected List<Condition> features = new ArrayList<Condition>();

    /**
     * Messages to send in case of failure.
     */
    protected List<Content> failureMessages = new ArrayList<Content>();

    /**
     * Messages handed to the runtime manager.
     */
    protected List<Content> messages = new ArrayList<Content>();

    protected UnlockRequest(String code) {
	this.code = code;
    }

    public final boolean hasFeatures() {
	return !features.isEmpty();
    }

    /**
     * An empty string still counts as a code; only null skips every code-specific step.
     */
    public final boolean hasCode() {
	return code != null;
    }

    public final boolean hasCodeFeatures() {
	return !codeFeatures.isEmpty();
    }

}
