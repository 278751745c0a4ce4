/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * the settings of CachingHttpClient. It has none, since that client caches nothing.
 */
package ch.boye.httpclientandroidlib.impl.client.cache;

public class CacheConfig {

	public CacheConfig() {
	}
}
