/*
 * Builds the OAuth Authorization header value: the word OAuth, then the realm when present, then
 * every OAuth parameter plus the given signature, separated by commas. The value is set on the
 * request and also returned.
 */
package oauth.signing;

import java.util.Iterator;

import oauth.OAuthUtils;
import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;

public class AuthorizationHeaderBuilder implements SigningStrategy {

	private static final long serialVersionUID = 1L;

	@Override
	public String buildHeader(String signature, OAuthRequest r, ParameterMap oauthParameters) {
		StringBuilder header = new StringBuilder();
		header.append("OAuth ");
		if (oauthParameters.containsKey("realm")) {
			header.append(oauthParameters.getAsHeaderElement("realm"));
			header.append(", ");
		}

		ParameterMap sorted = oauthParameters.getOAuthParameters();
		sorted.put("oauth_signature", signature, true);
		for (Iterator<String> iter = sorted.keySet().iterator(); iter.hasNext();) {
			header.append(sorted.getAsHeaderElement(iter.next()));
			// The separator is added only between elements, so the header never ends with a
			// trailing comma.
			if (iter.hasNext()) {
				header.append(", ");
			}
		}
		String result = header.toString();
		OAuthUtils.logDebug("Auth Header", result);
		r.setHeader("Authorization", result);
		return result;
	}

}
