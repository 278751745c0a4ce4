/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a DELETE request, sent without a body.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpDelete extends HttpRequestBase {

	public HttpDelete(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
