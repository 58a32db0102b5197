package oauth.signing;

import java.net.URI;
import java.net.URISyntaxException;

import oauth.OAuthUtils;
import oauth.exception.SigningException;
import oauth.request.OAuthRequest;
import oauth.request.ParameterMap;

/**
 * The signature base is a string composed of all the necessary elements of the
 * request that were used to generate the signature hash.
 * 
 * It is composed of the HTTP method, the normalized URL and the normalized
 * parameters, separated by the & sign
 */
public class SignatureBaseBuilder {
	private OAuthRequest request;
	private ParameterMap oauthParams;

	public SignatureBaseBuilder(OAuthRequest request, ParameterMap oauthParams) {
		this.request = request;
		this.oauthParams = oauthParams;
	}

	/**
	 * Builds method & encoded URL & encoded parameters. The method is used as the request returns
	 * it, without encoding.
	 */
	public String buildSignatureBase() throws SigningException {
		try {
			String url = buildNormalizedUrl();
			String params = buildNormalizedParams();
			return request.getMethod() + "&" + OAuthUtils.percentEncode(url) + "&"
					+ OAuthUtils.percentEncode(params);
		} catch (Exception e) {
			// Every failure, including URISyntaxException and runtime exceptions from a malformed
			// URL, surfaces as a SigningException.
			throw new SigningException(e);
		}
	}

	/**
	 * Creates a string with normalized parameters
	 */
	public String buildNormalizedParams() {
		// A null map gives no parameters.
		if (oauthParams == null) {
			return "";
		} else {
			StringBuilder params = new StringBuilder();
			int i = 0;
			// Parameters appear in the map's key iteration order. Signer and verifier must agree
			// on this order, or the signatures differ.
			for (String k : oauthParams.keySet()) {
				// the signature itself and the realm are left out
				if (!"oauth_signature".equals(k)
						&& !"realm".equals(k)) {
					if (i > 0) {
						params.append("&");
					}
					params.append(oauthParams.getAsQueryString(k, false));
				}
				i++;
			}
			return params.toString();
		}
	}	

	/**
	 * Parses the request URL and returns it with a lowercased scheme and
	 * authority, without the default port
	 */
	public String buildNormalizedUrl() throws URISyntaxException {
		// A relative URL has no scheme or authority. The exception that follows is wrapped by
		// buildSignatureBase.
		URI u = new URI(request.getRequestUrl());
		String scheme = u.getScheme().toLowerCase();
		String authority = u.getAuthority().toLowerCase();
		boolean dropPort = (scheme.equals("http") && u.getPort() == 80)
				|| (scheme.equals("https") && u.getPort() == 443);
		if (dropPort) {
			// find the last : in the authority
			int index = authority.lastIndexOf(":");
			if (index >= 0) {
				authority = authority.substring(0, index);
			}
		}
		// The raw path keeps its existing percent-escapes instead of decoding them.
		String path = u.getRawPath();
		if (path == null || path.length() <= 0) {
			path = "/";
		}
		// query and fragment are left out
		return scheme + "://" + authority + path;
	}
}
