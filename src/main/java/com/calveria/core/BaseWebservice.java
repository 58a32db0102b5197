/*
 * Builds one signed JSON request to a configured endpoint and turns the reply into one query
 * object per part type. A subclass supplies the request parts and the names of its configuration
 * keys. execute reads those settings, wraps the parts in an envelope with the install's identity,
 * posts it with retries and returns the raw JSON reply. The subclass then passes that reply to
 * parseResponse and reads parts back with getResponse, so the responses map is only filled after
 * those two calls, in that order.
 */
package com.calveria.core;

import android.accounts.Account;
import android.content.Context;

import com.calveria.core.common.Config;
import com.calveria.core.common.HttpMethod;
import com.calveria.core.common.WebserviceException;
import com.renbetix.core.body.JsonBody;
import com.renbetix.core.request.Request;
import com.renbetix.core.request.RequestType;
import com.renbetix.core.request.response.CodeQuery;
import com.renbetix.core.request.response.ConditionalCodeQuery;
import com.renbetix.core.request.response.ConditionalOffersQuery;
import com.renbetix.core.request.response.Query;
import com.renbetix.core.request.response.RestoreQuery;
import com.renbetix.core.request.response.StartQuery;
import com.renbetix.core.request.response.ValidationQuery;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oauth.apache.ApacheHttpConsumer;
import oauth.exception.SigningException;

/**
 * One call of the unlock web service: posts the request parts with the install's identity as
 * JSON, signed with the app's API key (OAuth 1.0), and splits the answer into one Query per part.
 * HTTP 401 means an unknown API key, 403 a deactivated one.
 */
abstract class BaseWebservice implements Runnable {
    protected Context context;
    private final HttpMethod method;
    private final String url;
    private final String code;
    /**
     * Filled by parseResponse with one Query per part type; a later part of the same type replaces
     * an earlier one.
     */
    private final Map<RequestType, Query> responses = new EnumMap<RequestType, Query>(RequestType.class);

    protected BaseWebservice(Context context, HttpMethod method, String url) throws MalformedURLException {
        this(context, method, url, null);
    }

    protected BaseWebservice(Context context, HttpMethod method, String url, String code)
            throws MalformedURLException {
        // Parsed only to reject a malformed base URL at construction, before any task is queued;
        // the result is discarded.
        new URL(url);
        // The application context is kept rather than the caller's, so a queued task does not hold
        // an activity that was passed in.
        this.context = context.getApplicationContext();
        this.method = method;
        this.url = url;
        this.code = code;
    }

    protected abstract List<Request> getRequests();

    protected abstract String getPatternKey();

    protected abstract String getGetCryptorTypeKey();

    protected abstract String getGetCryptorModeKey();

    protected abstract String getPostCryptorTypeKey();

    protected abstract String getReadCryptorTypeKey();

    protected abstract String getConnectTimeoutKey();

    protected abstract String getReadTimeoutKey();

    protected abstract String getRetryKey();

    protected abstract String getPropertyKey();

    private String setting(String key, String defaultValue) {
        String value = Config.getInstance(context).getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The envelope holds the app and install identity and the custom app id only when non-null,
     * since putOpt skips nulls. The advertising id and its tracking flag are added only when one
     * is already available. It also holds the account names (an empty array when there are none)
     * and the subclass's parts, in the order getRequests returns them.
     */
    private JSONObject buildEnvelope() throws JSONException {
        JSONObject envelope = new JSONObject();
        AdvertisingIdHolder adId = new AdvertisingIdHolder(context);
        envelope.put("app", adId.getAppIdentifier());
        envelope.put("install", new InstallInfo(context).getInstallId());
        if (adId.isReady() && adId.getAdvertisingId() != null) {
            envelope.put("adid", adId.getAdvertisingId());
            envelope.put("lat", adId.isLimitAdTracking());
        }
        AppIdProvider ids = new AppIdProvider(context);
        envelope.putOpt("appId", ids.getCustomAppId());
        JSONArray accounts = new JSONArray();
        if (ids.getAccounts() != null) {
            for (Account account : ids.getAccounts()) {
                accounts.put(account.name);
            }
        }
        envelope.put("accounts", accounts);
        JSONArray parts = new JSONArray();
        for (Request request : getRequests()) {
            parts.put(request.toJson());
        }
        envelope.put("parts", parts);
        return envelope;
    }

    protected final JSONObject execute() throws WebserviceException {
        // Only plain payloads are supported: any configured payload cryptor is refused.
        for (String key : new String[]{getGetCryptorTypeKey(), getPostCryptorTypeKey(), getReadCryptorTypeKey()}) {
            // A missing setting counts as none, so a cryptor is refused only when a key is
            // explicitly set to something else.
            if (!"none".equals(setting(key, "none"))) {
                throw new WebserviceException(WebserviceException.Error.UNEXPECTED_ERROR,
                        new UnsupportedOperationException("cryptor " + setting(key, "none")));
            }
        }
        String target = url;
        try {
            // With a code, the URL comes from the pattern setting, fed the base URL and the
            // URL-encoded code; with the default pattern, base B and code "a b&c" give B/a+b%26c.
            if (code != null) {
                target = String.format(setting(getPatternKey(), "%s/%s"), url, URLEncoder.encode(code, "UTF-8"));
            }
        } catch (IOException e) {
            throw new WebserviceException(WebserviceException.Error.UNEXPECTED_ERROR, e);
        }
        byte[] body;
        try {
            body = new JsonBody(buildEnvelope()).toBytes();
        } catch (JSONException e) {
            throw new WebserviceException(WebserviceException.Error.UNEXPECTED_ERROR, e);
        }
        // Timeouts are in milliseconds; each of these settings must parse as a decimal int, or
        // Integer.parseInt throws NumberFormatException out of execute.
        int timeout = Integer.parseInt(setting(getConnectTimeoutKey(), "10000"));
        int readTimeout = Integer.parseInt(setting(getReadTimeoutKey(), "20000"));
        int retries = Integer.parseInt(setting(getRetryKey(), "1"));
        IOException failure = null;
        // retries counts extra attempts, so the default of 1 makes two attempts; a negative value
        // makes none and ends in NETWORK_ERROR with a null cause.
        for (int attempt = 0; attempt <= retries; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestMethod(method.name());
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The header is computed for each attempt from the final target URL and the body
                // bytes.
                connection.setRequestProperty("Authorization", sign(target, body));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Reading the status sends the request; 401 and 403 map to the two API-key errors,
                // and any other non-200 status maps to UNEXPECTED_ERROR carrying the status and
                // URL.
                int status = connection.getResponseCode();
                if (status == 401) {
                    throw new WebserviceException(WebserviceException.Error.INVALID_API_KEY, null);
                } else if (status == 403) {
                    throw new WebserviceException(WebserviceException.Error.DEACTIVATED_API_KEY, null);
                } else if (status != 200) {
                    throw new WebserviceException(WebserviceException.Error.UNEXPECTED_ERROR,
                            new IOException("HTTP " + status + " from " + method + " " + target));
                }
                return new JSONObject(read(connection.getInputStream()));
            } catch (IOException e) {
                failure = e;
            } catch (JSONException | SigningException e) {
                throw new WebserviceException(WebserviceException.Error.UNEXPECTED_ERROR, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw new WebserviceException(WebserviceException.Error.NETWORK_ERROR, failure);
    }

    /** The OAuth Authorization header for a POST of body to target, signed with the app's API key. */
    private String sign(String target, byte[] body) throws SigningException {
        // The HttpPost is never executed; it only carries the URL, method and body so the OAuth
        // consumer can add its Authorization header, which is then copied onto the
        // HttpURLConnection.
        HttpPost post = new HttpPost(target);
        post.setEntity(new ByteArrayEntity(body));
        new ApacheHttpConsumer(setting("ws.api.key", ""), setting("ws.api.secret", "")).sign(post);
        return post.getFirstHeader("Authorization").getValue();
    }

    /**
     * Reads the stream to its end into memory, closes it after the full read, and decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * A reply without a parts array, or with any part of an unknown type, throws JSONException;
     * parts before the bad one stay stored.
     */
    protected final void parseResponse(JSONObject json) throws JSONException {
        JSONArray parts = json.getJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            RequestType type = RequestType.fromValue(part.getString("type"));
            if (type == null) {
                throw new JSONException("Unknown part type " + part.getString("type"));
            }
            responses.put(type, toQuery(type, part));
        }
    }

    /**
     * Any type without its own case gets a ValidationQuery.
     */
    private Query toQuery(RequestType type, JSONObject part) throws JSONException {
        switch (type) {
            case CODE:
                return new CodeQuery(context, part);
            case CONDITIONAL_CODE:
                return new ConditionalCodeQuery(context, part);
            case CONDITIONAL:
                return new ConditionalOffersQuery(context, part);
            case RESTORE:
                return new RestoreQuery(context, part);
            case START:
                return new StartQuery(context, part);
            default:
                return new ValidationQuery(context, part);
        }
    }

    /**
     * Null when the reply held no part of that type or when parseResponse has not run.
     */
    protected final Query getResponse(RequestType type) {
        return responses.get(type);
    }
}
