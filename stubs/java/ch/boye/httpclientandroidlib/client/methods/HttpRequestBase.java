/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * what every request method shares: its URI, its headers and its settings.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpRequestBase implements HttpUriRequest {

	private final URI uri;
	private final List<Header> headers = new ArrayList<Header>();
	private HttpParams params = new BasicHttpParams();

	/**
	 * @throws IllegalArgumentException if the text is not a valid URI
	 */
	protected HttpRequestBase(String uri) {
		this.uri = URI.create(uri);
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public void addHeader(String name, String value) {
		headers.add(new BasicHeader(name, value));
	}

	@Override
	public Header[] getAllHeaders() {
		return headers.toArray(new Header[headers.size()]);
	}

	@Override
	public void setParams(HttpParams params) {
		this.params = params;
	}

	@Override
	public HttpParams getParams() {
		return params;
	}
}
