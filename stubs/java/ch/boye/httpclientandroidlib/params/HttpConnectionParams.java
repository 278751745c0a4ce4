/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * writes the connection timeouts, in milliseconds, into a set of settings.
 */
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {

	public static final String CONNECTION_TIMEOUT = "http.connection.timeout";
	public static final String SO_TIMEOUT = "http.socket.timeout";

	private HttpConnectionParams() {
	}

	public static void setConnectionTimeout(HttpParams params, int timeout) {
		params.setIntParameter(CONNECTION_TIMEOUT, timeout);
	}

	public static void setSoTimeout(HttpParams params, int timeout) {
		params.setIntParameter(SO_TIMEOUT, timeout);
	}
}
