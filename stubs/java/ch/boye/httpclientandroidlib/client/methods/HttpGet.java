/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a GET request, sent without a body.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {

	public HttpGet(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}
