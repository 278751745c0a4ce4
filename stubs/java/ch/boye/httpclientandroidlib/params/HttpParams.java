/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a set of named settings, handed to the client with a request.
 */
package ch.boye.httpclientandroidlib.params;

public interface HttpParams {

	void setIntParameter(String name, int value);

	int getIntParameter(String name, int defaultValue);
}
