/*
 * Hands out one cached SimpleDateFormat per pattern; the map key is the pattern alone, so the
 * locale and time zone of the first call stick.
 */
package fr.tallanor.framework.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DateFactory {
	static HashMap<String, SimpleDateFormat> hashSdf = new HashMap<String, SimpleDateFormat>();

	public static SimpleDateFormat getSimpleDateFormatter(String format, Locale locale) {
		if (!hashSdf.containsKey(format)) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
			sdf.setTimeZone(TimeZone.getDefault());
			hashSdf.put(format, sdf);
		}
		return hashSdf.get(format);
	}
}
