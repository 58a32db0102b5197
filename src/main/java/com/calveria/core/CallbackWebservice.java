/*
 * Sends the caller's conditions in one conditional POST request and reports the unlocked contents
 * to a CallbackListener. The constructor reads the URL from the configuration key ws.callback.url
 * and copies the conditions. getRequests wraps those conditions in a single ConditionalRequest,
 * and the key getters name the ws.callback settings that the base class asks for. run calls
 * execute, hands the JSON to parseResponse, then reads the CONDITIONAL answer back through
 * getResponse. Failures at any of these steps end in onError, and success ends in onResult.
 */
package com.calveria.core;

import android.content.Context;

import com.renbetix.core.common.Condition;
import com.calveria.core.common.Config;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.Logger;
import com.calveria.core.common.QueuedTask;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.request.ConditionalRequest;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.response.ConditionalOffersQuery;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Prompt with conditions in order to unlock contents
 */
final class CallbackWebservice extends BaseWebservice implements QueuedTask {

    /**
     * Private copy of the caller's conditions, so later changes to the caller's list do not alter
     * the request.
     */
    private List<Condition> conditions = new ArrayList<Condition>();
    private CallbackListener listener;

    /**
     * @param context
     *            the current context
     * @param listener
     *            the {@link CallbackListener} on which the results and/or error
     *            will be returned. Must not be null
     * @param conditions
     *            the list of {@link Condition} to send to unlock contents. Must
     *            not be null
     * @throws MalformedURLException
     *             if this webservice's url is not well formed
     */
    protected CallbackWebservice(Context context, CallbackListener listener, List<Condition> conditions)
            throws MalformedURLException {
        // The super call must come first, so the URL is read from the configuration before the
        // null checks below run. A bad URL therefore surfaces as MalformedURLException ahead of
        // any NullPointerException.
        super(context, HttpMethod.POST, Config.getInstance(context).getString("ws.callback.url"));

        if (listener == null) {
            throw new NullPointerException("Null listener");
        }
        if (conditions == null) {
            throw new NullPointerException("Null conditions");
        }

        this.listener = listener;
        this.conditions.addAll(conditions);
    }

    @Override
    protected final List<Request> getRequests() {
        // Capacity 1 because only one request is sent; run later looks up its answer by
        // RequestType.CONDITIONAL.
        List<Request> requests = new ArrayList<Request>(1);
        requests.add(new ConditionalRequest(context, conditions));
        return requests;
    }

    @Override
    public final String getTaskId() {
        // Fixed id, the same for every instance of this task.
        return "bastion/callbackws";
    }

    @Override
    protected final String getPatternKey() {
        // Each key getter from here on names a setting under the ws.callback prefix, parallel to
        // the code and codecallback services.
        return "ws.callback.pattern";
    }

    @Override
    protected final String getGetCryptorTypeKey() {
        return "ws.callback.getcryptor.type";
    }

    @Override
    protected final String getGetCryptorModeKey() {
        return "ws.callback.getcryptor.mode";
    }

    @Override
    protected final String getPostCryptorTypeKey() {
        return "ws.callback.postcryptor.type";
    }

    @Override
    protected final String getReadCryptorTypeKey() {
        return "ws.callback.readcryptor.type";
    }

    @Override
    protected final String getConnectTimeoutKey() {
        return "ws.callback.connect.timeout";
    }

    @Override
    protected final String getReadTimeoutKey() {
        return "ws.callback.read.timeout";
    }

    @Override
    protected final String getRetryKey() {
        return "ws.callback.retry";
    }

    @Override
    protected final String getPropertyKey() {
        return "ws.callback.property";
    }

    @Override
    public final void run() {
        try {
            Logger.debug("callback webservice started");
            JSONObject response;
            try {
                // On failure execute throws WebserviceException, whose error kind is mapped below.
                response = execute();
            } catch (WebserviceException e) {
                Logger.error("Error on CallbackWebservice : " + e.getError().toString(), e
                        .getCause());
                // Only three error kinds pass through by name. For example, NETWORK_ERROR becomes
                // ErrorType.NETWORK_ERROR, while any other kind becomes UNEXPECTED_ERROR.
                switch (e.getError()) {
                    case NETWORK_ERROR:
                        listener.onError(ErrorType.NETWORK_ERROR);
                        break;
                    case INVALID_API_KEY:
                        listener.onError(ErrorType.INVALID_API_KEY);
                        break;
                    case DEACTIVATED_API_KEY:
                        listener.onError(ErrorType.DEACTIVATED_API_KEY);
                        break;
                    default:
                        listener.onError(ErrorType.UNEXPECTED_ERROR);
                        break;
                }
                // Returning here is required: response is unassigned on this path, and no result
                // may follow the onError call.
                return;
            }
            // parseResponse runs before getResponse, which then looks up the answer for one
            // request type.
            parseResponse(response);
            CallbackResult result = new CallbackResult();
            // The cast expects the CONDITIONAL answer to be a ConditionalOffersQuery. A different
            // type throws ClassCastException, which the outer catch reports as UNEXPECTED_ERROR.
            ConditionalOffersQuery query = (ConditionalOffersQuery) getResponse(RequestType.CONDITIONAL);

            if (query == null) {
                // A missing answer is turned into an exception so that it takes the same
                // UNEXPECTED_ERROR path.
                throw new NullPointerException("Missing conditional response");
            }
            // An empty offer list is not rejected; the listener then gets a result with no
            // contents.
            result.contents.addAll(query.getOffers());

            Logger.debug("callback webservice ended");
            listener.onResult(result);
        } catch (Exception e) {
            // Catches anything thrown above, including an exception from listener.onResult, so the
            // listener may see onError after onResult.
            Logger.error("Error on CallbackWebservice response reading", e);
            listener.onError(ErrorType.UNEXPECTED_ERROR);
        }
    }

}
