/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * sends a request and returns its response, whatever its status.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;

public interface HttpClient {

	HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException;
}
