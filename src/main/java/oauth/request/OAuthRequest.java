/*
 * A minimal view of an HTTP request: the signing code reads from it and adds its headers to it.
 */
package oauth.request;

import java.io.IOException;
import java.io.InputStream;

public interface OAuthRequest {
	public String getMethod();

	public String getHeader(String key);

	public void setHeader(String key, String value);

	public String getRequestUrl();

	public String getContentType();

	public InputStream getContent() throws IOException;
}
