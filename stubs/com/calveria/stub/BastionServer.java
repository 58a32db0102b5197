package com.calveria.stub;

import android.content.Context;

import com.calveria.core.common.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;
import oauth.signing.HmacSha1Signer;

/**
 * STAND-IN for the unlock web service ("bastion"), the purchase server that these machines
 * cannot reach. A small HTTP server on 127.0.0.1 that checks the app's OAuth 1.0 signature (an
 * unknown or badly signed key gets 401) and answers every request part as an install that has
 * bought nothing: every code is invalid, a conditional code fails its conditions, restore finds
 * nothing, start and callback bring no offers, no offer token is valid. Grants come only from
 * {@link #offerFor} and {@link #ownedFeatures}, which grant nothing here.
 */
public class BastionServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] SERVICES = {"code", "codecallback", "callback", "restore", "start"};

    private final String apiKey;
    private final String apiSecret;
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;

    public BastionServer(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /** Starts a server for the app's API key and points the SDK's web service URLs at it. */
    public static BastionServer start(Context context, BastionServer server) throws IOException {
        server.start();
        Config config = Config.getInstance(context);
        for (String service : SERVICES) {
            config.set("ws." + service + ".url", server.getUrl() + "bastion/" + service + "ws", false);
        }
        return server;
    }

    public static BastionServer start(Context context) throws IOException {
        Config config = Config.getInstance(context);
        return start(context, new BastionServer(config.getString("ws.api.key"), config.getString("ws.api.secret")));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bastion/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The offer a code grants to an install; null: the code is invalid. */
    protected JSONObject offerFor(String code, String installId) throws JSONException {
        return null;
    }

    /** The features an install owns. */
    protected List<String> ownedFeatures(String installId) {
        return new ArrayList<String>();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String answer = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!isSigned(exchange)) {
                status = 401;
            } else {
                answer = answer(new JSONObject(new String(body, UTF8)), exchange.getRequestURI().getPath()).toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(JSONObject envelope, String path) throws JSONException {
        String install = envelope.getString("install");
        JSONArray parts = envelope.getJSONArray("parts");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String type = part.getString("type");
            JSONObject out = new JSONObject().put("id", part.getString("id")).put("type", type);
            if ("code".equals(type)) {
                String code = part.getString("code");
                JSONObject offer = offerFor(code, install);
                out.put("code", code).put("status", offer == null ? "invalid" : "success").putOpt("offer", offer);
            } else if ("conditional_code".equals(type)) {
                JSONArray unmet = new JSONArray();
                JSONArray conds = part.getJSONArray("conds");
                for (int c = 0; c < conds.length(); c++) {
                    JSONObject cond = conds.getJSONObject(c);
                    if (!cond.getBoolean("v")) {
                        unmet.put(new JSONObject().put("t", cond.getString("t")).put("v", cond.getString("n")));
                    }
                }
                out.put("code", part.getString("code")).put("status", "invalid")
                        .put("infos", new JSONObject().put("type", "conds").put("conds", unmet));
            } else if ("restore".equals(type)) {
                JSONArray features = new JSONArray();
                for (String feature : ownedFeatures(install)) {
                    features.put(new JSONObject().put("r", feature));
                }
                out.put("feat", features).put("res", new JSONArray());
            } else if ("start".equals(type)) {
                out.put("offers", new JSONArray()).put("conds", new JSONArray());
            } else if ("conditional".equals(type)) {
                out.put("offers", new JSONArray());
            } else if ("validation".equals(type)) {
                JSONArray tokens = new JSONArray();
                JSONArray valid = part.getJSONArray("valid");
                for (int t = 0; t < valid.length(); t++) {
                    tokens.put(new JSONObject().put("tok", valid.getJSONObject(t).getString("tok")));
                }
                out.put("toks", tokens);
            } else {
                throw new JSONException("unknown part type " + type + " on " + path);
            }
            answers.put(out);
        }
        return new JSONObject().put("parts", answers);
    }

    /** Rebuilds the OAuth 1.0 HMAC-SHA1 signature of the request and compares it. */
    private boolean isSigned(final HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return false;
        }
        ParameterMap params = new ParameterMap();
        String signature = null;
        for (String element : header.substring(6).split(",")) {
            String[] pair = element.trim().split("=", 2);
            String value = pair[1].replace("\"", "");
            if ("oauth_signature".equals(pair[0])) {
                signature = URLDecoder.decode(value, "UTF-8");
            } else if (!"realm".equals(pair[0])) {
                params.put(pair[0], value, false);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "", false);
            }
        }
        long age = System.currentTimeMillis() / 1000L - Long.parseLong(params.getFirst("oauth_timestamp"));
        if (!apiKey.equals(params.getFirst("oauth_consumer_key")) || Math.abs(age) > 300
                || !nonces.add(params.getFirst("oauth_nonce"))) {
            return false;
        }
        HmacSha1Signer signer = new HmacSha1Signer();
        signer.setConsumerSecret(apiSecret);
        try {
            return signer.sign(new ExchangeRequest(exchange), params).equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The received request as the signer reads it. */
    private static final class ExchangeRequest implements OAuthRequest {
        private final HttpExchange exchange;

        ExchangeRequest(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String getMethod() {
            return exchange.getRequestMethod();
        }

        public String getHeader(String key) {
            return exchange.getRequestHeaders().getFirst(key);
        }

        public void setHeader(String key, String value) {
        }

        public String getRequestUrl() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().toString();
        }

        public String getContentType() {
            return getHeader("Content-Type");
        }

        public InputStream getContent() {
            return null;
        }
    }
}
