package oauth.signing;

import java.io.Serializable;

import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;

/**
 * Writes a signature and its parameters into a request.
 */
public interface SigningStrategy extends Serializable {
	String buildHeader(String signature, OAuthRequest request, ParameterMap oauthParameters);
}
