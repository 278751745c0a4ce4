/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a request that cannot be sent as given.
 */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {

	private static final long serialVersionUID = 1L;

	public ClientProtocolException(String message) {
		super(message);
	}

	public ClientProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
