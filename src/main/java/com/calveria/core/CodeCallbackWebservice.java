/*
 * Sends a promo code with its conditions and the unlockAll flag in one conditional-code POST
 * request, and reports to a CodeCallbackListener. The constructor reads the URL from
 * ws.codecallback.url, passes the code to the base class and copies the conditions. getRequests
 * builds the single ConditionalCodeRequest. run executes the request, parses the reply and reads
 * the CONDITIONAL_CODE answer, whose status chooses between onCodeUnlocked and onCodeError. Every
 * error report carries the code.
 */
package com.calveria.core;

import android.content.Context;

import com.renbetix.core.common.Condition;
import com.calveria.core.common.Config;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.Logger;
import com.calveria.core.common.QueuedTask;
import com.renbetix.core.common.ResultStatus;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.request.ConditionalCodeRequest;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.response.ConditionalCodeQuery;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Prompt with conditions in order to unlock contents
 */
final class CodeCallbackWebservice extends BaseWebservice implements QueuedTask {

    /**
     * Own copy of the conditions; the caller's list can change afterwards without effect.
     */
    private List<Condition> conditions = new ArrayList<Condition>();
    private CodeCallbackListener listener;
    private String code;
    /**
     * Passed unchanged into the request.
     */
    private boolean unlockAll;

    /**
     * @param context
     *            the current context
     * @param listener
     *            the {@link CodeCallbackListener} on which the results and/or
     *            error will be returned. Must not be null
     * @param conditions
     *            the list of {@link Condition} to send to unlock contents. Must
     *            not be null
     * @throws MalformedURLException
     *             if this webservice's url is not well formed
     */
    protected CodeCallbackWebservice(Context context, String code, boolean unlockAll,
            CodeCallbackListener listener, List<Condition> conditions)
            throws MalformedURLException {
        // Super runs before the null checks, so the configuration lookup happens even when an
        // argument is null.
        super(context, HttpMethod.POST, Config.getInstance(context).getString(
                "ws.codecallback.url"), code);

        if (listener == null) {
            throw new NullPointerException("Null listener");
        }
        if (conditions == null) {
            throw new NullPointerException("Null conditions");
        }
        if (code == null) {
            throw new NullPointerException("Null code");
        }

        this.listener = listener;
        this.code = code;
        this.unlockAll = unlockAll;
        this.conditions.addAll(conditions);
    }

    @Override
    protected final List<Request> getRequests() {
        List<Request> requests = new ArrayList<Request>(1);
        // Only one request is sent; run reads its answer by RequestType.CONDITIONAL_CODE.
        requests.add(new ConditionalCodeRequest(context,
                conditions, code, unlockAll));
        return requests;
    }

    @Override
    public final String getTaskId() {
        // Fixed id, not keyed by code, unlike the id of UnlockCodeWebservice.
        return "bastion/codecallbackws";
    }

    @Override
    protected final String getPatternKey() {
        // Each key getter from here on names a setting under the ws.codecallback prefix.
        return "ws.codecallback.pattern";
    }

    @Override
    protected final String getGetCryptorTypeKey() {
        return "ws.codecallback.getcryptor.type";
    }

    @Override
    protected final String getGetCryptorModeKey() {
        return "ws.codecallback.getcryptor.mode";
    }

    @Override
    protected final String getPostCryptorTypeKey() {
        return "ws.codecallback.postcryptor.type";
    }

    @Override
    protected final String getReadCryptorTypeKey() {
        return "ws.codecallback.readcryptor.type";
    }

    @Override
    protected final String getConnectTimeoutKey() {
        return "ws.codecallback.connect.timeout";
    }

    @Override
    protected final String getReadTimeoutKey() {
        return "ws.codecallback.read.timeout";
    }

    @Override
    protected final String getRetryKey() {
        return "ws.codecallback.retry";
    }

    @Override
    protected final String getPropertyKey() {
        return "ws.codecallback.property";
    }

    @Override
    public final void run() {
        try {
            Logger.debug("code callback webservice started");
            JSONObject response;
            try {
                response = execute();
            } catch (WebserviceException e) {
                Logger.error("Error on CallbackWebservice : " + e.getError().toString(), e
                        .getCause());
                // Transport errors carry no ErrorDetails, so infos is null. Error kinds outside
                // the three named ones map to UNEXPECTED_ERROR.
                switch (e.getError()) {
                    case NETWORK_ERROR:
                        listener.onCodeError(code, ErrorType.NETWORK_ERROR, null);
                        break;
                    case INVALID_API_KEY:
                        listener.onCodeError(code, ErrorType.INVALID_API_KEY, null);
                        break;
                    case DEACTIVATED_API_KEY:
                        listener
                                .onCodeError(code, ErrorType.DEACTIVATED_API_KEY, null);
                        break;
                    default:
                        listener.onCodeError(code, ErrorType.UNEXPECTED_ERROR, null);
                        break;
                }
                // Required: response is unassigned on this path.
                return;
            }
            parseResponse(response);
            // A response of another type throws ClassCastException, which the outer catch reports
            // as UNEXPECTED_ERROR.
            ConditionalCodeQuery query = (ConditionalCodeQuery) getResponse(RequestType.CONDITIONAL_CODE);

            if (query == null) {
                throw new NullPointerException("Missing code conditional response");
            }
            // The status decides the outcome. INVALID becomes MISMATCH_CONDITIONS and any other
            // non-SUCCESS status becomes UNEXPECTED_ERROR; both forward the server's infos.
            if (query.getStatus() == ResultStatus.INVALID) {
                listener.onCodeError(code, ErrorType.MISMATCH_CONDITIONS,
                        query.getInfos());
            } else if (query.getStatus() != ResultStatus.SUCCESS) {
                listener.onCodeError(code, ErrorType.UNEXPECTED_ERROR,
                        query.getInfos());
            } else {
                // On SUCCESS the single offer becomes the result's contents.
                PromoCodeResult result = new PromoCodeResult(code);
                if (query.hasOffer()) {
                    result.contents = query.getOffer();
                } else {
                    // Thrown rather than reported, so the outer catch sends UNEXPECTED_ERROR with
                    // null infos and a success without an offer is never passed on.
                    throw new IllegalStateException("A promo code must unlock at least 1 content");
                }
                Logger.debug("code callback webservice ended");
                listener.onCodeUnlocked(result);
            }
        } catch (Exception e) {
            // Also catches exceptions from the listener calls above, which can then lead to a
            // second call reporting UNEXPECTED_ERROR.
            Logger.error("Error on CodeCallbackWebservice response reading", e);
            listener.onCodeError(code, ErrorType.UNEXPECTED_ERROR, null);
        }
    }
}
