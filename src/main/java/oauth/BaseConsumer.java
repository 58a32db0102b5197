/*
 * Adds OAuth 1.0 protocol parameters to a request and signs it: sign wraps the request, gathers
 * the protocol parameters and the URL's query pairs into one sorted map, has the signer compute
 * the signature, and has the header builder write it into the wrapped request. The consumer secret
 * goes to the signer once, at construction.
 */
package oauth;

import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;

import oauth.exception.SigningException;
import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;
import oauth.signing.AbstractSigner;
import oauth.signing.AuthorizationHeaderBuilder;
import oauth.signing.HmacSha1Signer;
import oauth.signing.SigningStrategy;

/**
 * Signs requests for one consumer key and secret (OAuth 1.0, HMAC-SHA1, two-legged): the
 * signature goes into the Authorization header. Subclasses adapt their library's request type.
 */
public abstract class BaseConsumer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String consumerKey;
	private final AbstractSigner signer = new HmacSha1Signer();
	private final SigningStrategy strategy = new AuthorizationHeaderBuilder();
	private final SecureRandom random = new SecureRandom();

	public BaseConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		signer.setConsumerSecret(consumerSecret);
	}

	protected abstract OAuthRequest wrapRequest(Object request);

	public Object sign(Object request) throws SigningException {
		OAuthRequest r = wrapRequest(request);
		ParameterMap params = new ParameterMap();
		params.put("oauth_consumer_key", consumerKey, true);
		params.put("oauth_signature_method", signer.getSignatureMethod(), true);
		// Timestamp in whole seconds since the epoch, as the protocol expects.
		params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L), true);
		// A fresh random 64-bit nonce in hex on each call, so two requests signed in the same
		// second still differ.
		params.put("oauth_nonce", Long.toHexString(random.nextLong()), true);
		params.put("oauth_version", "1.0", true);
		// Query pairs are stored without encoding again, since getRawQuery keeps their
		// percent-encoding; a pair with no "=" gets an empty value, e.g. "a&b=2" gives a="" and
		// b="2".
		String query = URI.create(r.getRequestUrl()).getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1), false);
			}
		}
		strategy.buildHeader(signer.sign(r, params), r, params);
		// Returns the object passed in, not the wrapper.
		return request;
	}
}
