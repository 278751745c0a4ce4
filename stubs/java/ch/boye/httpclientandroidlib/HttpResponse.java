/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a response: its status line and its body (null when the response has none).
 */
package ch.boye.httpclientandroidlib;

public interface HttpResponse {

	StatusLine getStatusLine();

	HttpEntity getEntity();
}
