/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * settings kept in a map.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class BasicHttpParams implements HttpParams {

	private final Map<String, Object> values = new HashMap<String, Object>();

	@Override
	public void setIntParameter(String name, int value) {
		values.put(name, value);
	}

	@Override
	public int getIntParameter(String name, int defaultValue) {
		Object value = values.get(name);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
}
