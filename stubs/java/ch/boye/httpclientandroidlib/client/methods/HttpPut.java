/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a PUT request, sent without a body.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPut extends HttpRequestBase {

	public HttpPut(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "PUT";
	}
}
