/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * one HTTP header.
 */
package ch.boye.httpclientandroidlib;

public interface Header {

	String getName();

	String getValue();
}
