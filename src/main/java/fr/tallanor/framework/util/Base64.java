package fr.tallanor.framework.util;

/**
 * Base64 helpers not offered by android.util.Base64 directly.
 */
public class Base64 {

	/**
	 * Encodes with the URL and file name safe alphabet ('-' and '_' instead of '+' and '/'), on a
	 * single line. The '=' padding is added only when doPadding is true.
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding)
			flags |= android.util.Base64.NO_PADDING;
		return android.util.Base64.encodeToString(source, flags);
	}
}
