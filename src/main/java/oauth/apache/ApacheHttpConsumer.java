/*
 * Adapts the generic consumer to Apache HttpClient: each request passed in for signing is wrapped
 * in ApacheRequestAdapter, so the shared signing code can read it and set headers on it.
 */
package oauth.apache;

import org.apache.http.client.methods.HttpUriRequest;

import oauth.BaseConsumer;
import oauth.request.OAuthRequest;

public class ApacheHttpConsumer extends BaseConsumer {

	private static final long serialVersionUID = 1L;

	public ApacheHttpConsumer(String key, String secret) {
		super(key, secret);
	}

	@Override
	protected OAuthRequest wrapRequest(Object request) {
		// Anything other than an HttpUriRequest is rejected here, before any signing work starts.
		if(!(request instanceof HttpUriRequest)){
			throw new IllegalArgumentException("This consumer expects requests of type " + HttpUriRequest.class.getCanonicalName());
		}
		return new ApacheRequestAdapter((HttpUriRequest) request);
	}

}
