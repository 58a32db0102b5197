/*
 * Redeems a promo code with one POST request and reports to an UnlockCodeListener. run executes
 * the CodeRequest, parses the reply and branches on the status of the CODE answer. The ERROR and
 * INVALID statuses become errors. A CONDITIONAL status that carries conditions hands the code to a
 * queued CodeCallbackWebservice, whose callbacks are adapted back to the same listener. Any other
 * status must carry an offer, which becomes the result. The URL comes from ws.code.url, and the
 * key getters name the ws.code settings.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Config;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.Logger;
import com.calveria.core.common.QueuedTask;
import com.renbetix.core.common.ResultStatus;
import com.calveria.core.common.TaskQueue;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.request.CodeRequest;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.response.CodeQuery;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Unlock contents directly with the specified unlock code at creation
 */
final class UnlockCodeWebservice extends BaseWebservice implements QueuedTask {
    private String code;
    /**
     * Package-private and read by the adapter created in run, so the conditional path still
     * reports to this listener.
     */
    UnlockCodeListener listener;

    /**
     * @param context
     *            the current context
     * @param code
     *            the code used to unlocked contents
     * @param listener
     *            the {@link UnlockCodeListener} on which the results and/or
     *            error will be returned. Must not be null
     * @throws MalformedURLException
     *             if this webservice URL is not well formed
     */
    protected UnlockCodeWebservice(Context context, String code,
                                   UnlockCodeListener listener) throws MalformedURLException {
        // The super call must come first, so the URL lookup and the hand-off of the code happen
        // before the listener check.
        super(context, HttpMethod.POST, Config.getInstance(context).getString("ws.code.url"), code);

        if (listener == null) {
            throw new NullPointerException("Null listener");
        }

        this.code = code;
        this.listener = listener;
    }

    @Override
    protected final List<Request> getRequests() {
        List<Request> requests = new ArrayList<Request>(1);
        // A single request is built from the code; run reads its answer back by RequestType.CODE.
        requests.add(new CodeRequest(context, code, false));
        return requests;
    }

    @Override
    public final String getTaskId() {
        // The code is part of the id, so different codes give different ids. For example, code ABC
        // gives bastion/unlockcodews/ABC.
        return "bastion/unlockcodews/" + code;
    }

    @Override
    protected final String getPatternKey() {
        // Each key getter from here on names a setting under the ws.code prefix.
        return "ws.code.pattern";
    }

    @Override
    protected final String getGetCryptorTypeKey() {
        return "ws.code.getcryptor.type";
    }

    @Override
    protected final String getGetCryptorModeKey() {
        return "ws.code.getcryptor.mode";
    }

    @Override
    protected final String getPostCryptorTypeKey() {
        return "ws.code.postcryptor.type";
    }

    @Override
    protected final String getReadCryptorTypeKey() {
        return "ws.code.readcryptor.type";
    }

    @Override
    protected final String getConnectTimeoutKey() {
        return "ws.code.connect.timeout";
    }

    @Override
    protected final String getReadTimeoutKey() {
        return "ws.code.read.timeout";
    }

    @Override
    protected final String getRetryKey() {
        return "ws.code.retry";
    }

    @Override
    protected final String getPropertyKey() {
        return "ws.code.property";
    }

    @Override
    public final void run() {
        try {
            Logger.debug("unlock code webservice started for code : " + code);
            JSONObject response;
            try {
                response = execute();
            } catch (WebserviceException e) {
                Logger.error("Error on UnlockCodeWebservice : " + e.getError().toString(), e
                        .getCause());
                // Transport failures are mapped by kind with null infos. For example,
                // DEACTIVATED_API_KEY passes through unchanged, while any unnamed kind becomes
                // UNEXPECTED_ERROR.
                switch (e.getError()) {
                    case NETWORK_ERROR:
                        listener.onError(ErrorType.NETWORK_ERROR, null);
                        break;
                    case INVALID_API_KEY:
                        listener.onError(ErrorType.INVALID_API_KEY, null);
                        break;
                    case DEACTIVATED_API_KEY:
                        listener.onError(ErrorType.DEACTIVATED_API_KEY, null);
                        break;
                    default:
                        listener.onError(ErrorType.UNEXPECTED_ERROR, null);
                        break;
                }
                // Required: response is unassigned on this path, and no result may follow the
                // error.
                return;
            }
            parseResponse(response);
            CodeQuery query = (CodeQuery) getResponse(RequestType.CODE);

            if (query == null) {
                throw new NullPointerException("Missing code response");
            }
            // ERROR and INVALID are both errors, but only INVALID is reported as INVALID_CODE.
            // Each forwards the server's infos.
            if (query.getStatus() == ResultStatus.ERROR) {
                listener.onError(ErrorType.UNEXPECTED_ERROR, query.getInfos());
            } else if (query.getStatus() == ResultStatus.INVALID) {
                listener.onError(ErrorType.INVALID_CODE, query.getInfos());
            } else if(query.getStatus() == ResultStatus.CONDITIONAL) {
                // A CONDITIONAL status can only continue with conditions. Without them, an
                // UNEXPECTED_ERROR is reported instead.
                if(query.hasConditions()) {
                    // the code needs conditions: queue the code callback webservice with them
                    TaskQueue.getInstance(context).enqueue(new CodeCallbackWebservice(context, code
                            , false, new CodeCallbackListener() {
                        @Override
                        public void onCodeUnlocked(PromoCodeResult result) {
                            // The adapter wraps the contents with SUCCESS status rather than the
                            // CONDITIONAL status of the first reply.
                            listener.onSuccess(new UnlockResult(result.contents
                                    , ResultStatus.SUCCESS));
                        }

                        // The code parameter is dropped because UnlockCodeListener takes no code
                        // argument.
                        @Override
                        public void onCodeError(String code, ErrorType error, ErrorDetails infos) {
                            listener.onError(error, infos);
                        }
                    }, query.getConditions()));
                } else {
                    Logger.error("Unlockcode webservice didn't provide conditions for code : "
                            + code + " with status " + query.getStatus().toString());
                    listener.onError(ErrorType.UNEXPECTED_ERROR, query.getInfos());
                }
            } else {
                // Reached for every status not handled above, for example SUCCESS, and that status
                // is passed into UnlockResult as is.
                UnlockResult result = null;
                if (query.hasOffer()) {
                    result = new UnlockResult(query.getOffer(), query.getStatus());
                } else {
                    // Thrown so that the outer catch reports UNEXPECTED_ERROR with null infos
                    // instead of a result without contents.
                    throw new IllegalStateException("A promo code must unlock at least 1 content");
                }
                Logger.debug("unlock code webservice ended");
                listener.onSuccess(result);
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by listener callbacks and by building or enqueueing
            // the follow-up task.
            Logger.error("Error while reading UnlockCodeWebservice response", e);
            listener.onError(ErrorType.UNEXPECTED_ERROR, null);
        }
    }

}
