/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * one form field.
 */
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

	String getName();

	String getValue();
}
