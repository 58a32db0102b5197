/*
 * Shared helpers for the OAuth code: percent-encoding of parameter text and debug output.
 */
package oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class OAuthUtils {
	private OAuthUtils() {
	}

	/**
	 * RFC 3986 percent-encoding; null gives "".
	 */
	public static String percentEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder does form encoding, so its "+" for space, raw "*" and encoded "~" are
			// rewritten; e.g. "a b*~" becomes "a+b*%7E", then "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void logDebug(String title, String message) {
		// Prints only while the "debug" system property is set, whatever its value.
		if (System.getProperty("debug") != null) {
			System.out.println("[OAUTH] " + title + ": " + message);
		}
	}
}
