/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a request to a URI with its method, headers and settings (timeouts).
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.net.URI;

public interface HttpUriRequest {

	String getMethod();

	URI getURI();

	void addHeader(String name, String value);

	/** The headers in the order they were added. */
	Header[] getAllHeaders();

	void setParams(HttpParams params);

	HttpParams getParams();
}
