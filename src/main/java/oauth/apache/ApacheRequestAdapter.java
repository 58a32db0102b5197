/*
 * Presents an Apache HttpUriRequest through the OAuthRequest interface used by the signing code.
 * Method, URL and headers are read directly from the wrapped request, and setHeader writes back to
 * it. The body entity is captured once, at construction, and only for requests that carry one.
 */
package oauth.apache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

import oauth.request.OAuthRequest;

public class ApacheRequestAdapter implements OAuthRequest {
	private HttpUriRequest request;
	private HttpEntity entity;

	public ApacheRequestAdapter(HttpUriRequest request) {
		this.request = request;
		// Requests without a body leave entity null, and in that case getContentType and
		// getContent both return null.
		if (request instanceof HttpEntityEnclosingRequest) {
			this.entity = ((HttpEntityEnclosingRequest) request).getEntity();
		}
	}

	@Override
	public String getMethod() {
		return request.getRequestLine().getMethod();
	}

	@Override
	public String getHeader(String name) {
		Header header = request.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	@Override
	public void setHeader(String key, String value) {
		request.setHeader(key, value);
	}

	@Override
	public String getRequestUrl() {
		return request.getURI().toString();
	}

	@Override
	public String getContentType() {
		String result = null;
		if (entity != null) {
			Header header = entity.getContentType();
			if (header != null)
				result = header.getValue();
		}
		return result;
	}

	@Override
	public InputStream getContent() throws IOException {
		return entity == null ? null : entity.getContent();
	}
}
