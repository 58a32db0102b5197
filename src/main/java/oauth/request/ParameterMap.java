/*
 * Holds request parameters as a map sorted by name, each name keeping a sorted set of values,
 * which is the order a signature base string lists them in. put can percent-encode name and value
 * before storing, so later lookups must use the stored, encoded name; getAsQueryString can encode
 * its key to match. getOAuthParameters copies the protocol parameters out for the header.
 */
package oauth.request;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import oauth.OAuthUtils;

/**
 * Request parameters sorted by name, then by value, as the signature base needs them.
 */
public class ParameterMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TreeMap<String, SortedSet<String>> map = new TreeMap<String, SortedSet<String>>();

	public void put(String key, String value, boolean percentEncode) {
		if (percentEncode) {
			key = OAuthUtils.percentEncode(key);
			value = OAuthUtils.percentEncode(value);
		}
		// A name may be put several times; its values collect in one set, so the same value put
		// twice is kept once.
		SortedSet<String> values = map.get(key);
		if (values == null) {
			values = new TreeSet<String>();
			map.put(key, values);
		}
		// A null value is stored as ""; with encoding on, percentEncode has already turned null
		// into "".
		values.add(value == null ? "" : value);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public String getFirst(String key) {
		SortedSet<String> values = map.get(key);
		return values == null || values.isEmpty() ? null : values.first();
	}

	/** key="value" */
	public String getAsHeaderElement(String key) {
		String value = getFirst(key);
		return value == null ? null : key + "=\"" + value + "\"";
	}

	/** key=value, once for each value, joined by "&amp;" */
	public String getAsQueryString(String key, boolean percentEncode) {
		String k = percentEncode ? OAuthUtils.percentEncode(key) : key;
		SortedSet<String> values = map.get(k);
		if (values == null) {
			// A name with no values still renders, as "name=".
			return k + "=";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> it = values.iterator(); it.hasNext();) {
			sb.append(k).append('=').append(it.next());
			if (it.hasNext()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	/** the oauth_* and x_oauth_* parameters alone */
	public ParameterMap getOAuthParameters() {
		ParameterMap oauth = new ParameterMap();
		for (String key : map.keySet()) {
			if (key.startsWith("oauth_") || key.startsWith("x_oauth_")) {
				// The value set is copied, so later puts on either map leave the other unchanged.
				oauth.map.put(key, new TreeSet<String>(map.get(key)));
			}
		}
		return oauth;
	}
}
