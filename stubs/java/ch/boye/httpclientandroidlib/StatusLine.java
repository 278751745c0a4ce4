/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * the status of a response.
 */
package ch.boye.httpclientandroidlib;

public interface StatusLine {

	int getStatusCode();
}
