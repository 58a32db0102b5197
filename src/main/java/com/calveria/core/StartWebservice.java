/*
 * Runs the start call on the task queue. It always sends a start part and adds a code part only
 * when a code is given. It then turns the reply's start and code parts into one UnlockRequest for
 * the handler. Failures reach the handler through onUnlockError with the same code, which may be
 * null.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Config;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.Logger;
import com.calveria.core.common.QueuedTask;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.request.CodeRequest;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.StartRequest;
import com.renbetix.core.request.response.CodeQuery;
import com.renbetix.core.request.response.StartQuery;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the offers waiting for this install and the conditions to evaluate, together with a
 * code when one came in with an intent; the outcome goes to a ResultHandler as an UnlockRequest.
 */
final class StartWebservice extends BaseWebservice implements QueuedTask {
    private final String code;
    private final ResultHandler handler;

    StartWebservice(Context context, String code, ResultHandler handler) throws MalformedURLException {
        // The base URL is the ws.start.url setting; the superclass rejects it if it is malformed,
        // so construction can fail before anything is queued.
        super(context, HttpMethod.POST, Config.getInstance(context).getString("ws.start.url"));
        this.code = code;
        this.handler = handler;
    }

    @Override
    protected List<Request> getRequests() {
        // The start part always comes first; the code part is added only when an intent brought a
        // code.
        List<Request> requests = new ArrayList<Request>(2);
        requests.add(new StartRequest(context));
        if (code != null) {
            requests.add(new CodeRequest(context, code, true));
        }
        return requests;
    }

    @Override
    public String getTaskId() {
        return "bastion/startws";
    }

    /**
     * Each key getter names a ws.start.* setting that BaseWebservice reads, applying its own
     * default when the setting is unset.
     */
    @Override
    protected String getPatternKey() {
        return "ws.start.pattern";
    }

    @Override
    protected String getGetCryptorTypeKey() {
        return "ws.start.getcryptor.type";
    }

    @Override
    protected String getGetCryptorModeKey() {
        return "ws.start.getcryptor.mode";
    }

    @Override
    protected String getPostCryptorTypeKey() {
        return "ws.start.postcryptor.type";
    }

    @Override
    protected String getReadCryptorTypeKey() {
        return "ws.start.readcryptor.type";
    }

    @Override
    protected String getConnectTimeoutKey() {
        return "ws.start.connect.timeout";
    }

    @Override
    protected String getReadTimeoutKey() {
        return "ws.start.read.timeout";
    }

    @Override
    protected String getRetryKey() {
        return "ws.start.retry";
    }

    @Override
    protected String getPropertyKey() {
        return "ws.start.property";
    }

    @Override
    public void run() {
        try {
            JSONObject response;
            try {
                response = execute();
            } catch (WebserviceException e) {
                Logger.error("Error on StartWebservice : " + e.getError(), e.getCause());
                // Maps the web service error onto the public ErrorType; any error other than the
                // network error and the two API-key errors becomes UNEXPECTED_ERROR.
                ErrorType type = e.getError() == WebserviceException.Error.NETWORK_ERROR ? ErrorType.NETWORK_ERROR
                        : e.getError() == WebserviceException.Error.INVALID_API_KEY ? ErrorType.INVALID_API_KEY
                        : e.getError() == WebserviceException.Error.DEACTIVATED_API_KEY ? ErrorType.DEACTIVATED_API_KEY
                        : ErrorType.UNEXPECTED_ERROR;
                handler.onUnlockError(type, code);
                // Without a reply there is nothing to parse, so the run ends after reporting.
                return;
            }
            parseResponse(response);
            UnlockRequest request = new UnlockRequest(code);
            StartQuery start = (StartQuery) getResponse(RequestType.START);
            // A reply without a start part leaves the request's offer and condition lists as
            // UnlockRequest created them.
            if (start != null) {
                request.successMessages.addAll(start.getPromotions());
                request.features.addAll(start.getConditions());
            }
            CodeQuery codeQuery = (CodeQuery) getResponse(RequestType.CODE);
            // Code results are read only when a code was sent and the reply held a code part;
            // otherwise result, message, callback and codeFeatures stay as constructed.
            if (code != null && codeQuery != null) {
                request.result = codeQuery.getStatus();
                request.message = codeQuery.getOffer();
                request.callback = codeQuery.getInfos();
                request.codeFeatures.addAll(codeQuery.getConditions());
            }
            handler.onUnlockResult(request);
        } catch (Exception e) {
            Logger.error("Error while reading StartWebservice response", e);
            handler.onUnlockError(ErrorType.UNEXPECTED_ERROR, code);
        }
    }
}
