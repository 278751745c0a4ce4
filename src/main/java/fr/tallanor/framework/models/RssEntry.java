package fr.tallanor.framework.models;

import fr.tallanor.framework.rss.RssKeyConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One item of an RSS feed. The values are copied from the map when the entry is built (RssParser
 * reuses the map for the next item), trimmed of surrounding spaces. A missing element reads as
 * null.
 */
public class RssEntry {

	/** RFC 822 dates used by RSS 2.0, with and without the day of the week. */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss Z"
	};

	String title;
	String content;
	String creator;
	String date;
	Date publicationDate;
	String description;
	String language;
	String link;

	public RssEntry(HashMap<String, String> elements, RssKeyConfig keyConfig) {
		title = value(elements, keyConfig.KEY_TITLE);
		content = value(elements, keyConfig.KEY_CONTENT);
		creator = value(elements, keyConfig.KEY_CREATOR);
		date = value(elements, keyConfig.KEY_DATE);
		description = value(elements, keyConfig.KEY_DESCRIPTION);
		language = value(elements, keyConfig.KEY_LANGUAGE);
		link = value(elements, keyConfig.KEY_LINK);
		publicationDate = parseDate(date);
	}

	private static String value(HashMap<String, String> elements, String key) {
		String value = elements.get(key);
		return value != null ? value.trim() : null;
	}

	/**
	 * Null when the date is missing or not an RFC 822 date.
	 */
	private static Date parseDate(String date) {
		if (date == null)
			return null;
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(date);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreator() {
		return creator;
	}

	/**
	 * The date as written in the feed.
	 */
	public String getDate() {
		return date;
	}

	/**
	 * The date read from the feed, or null when it could not be read.
	 */
	public Date getPublicationDate() {
		return publicationDate;
	}

	public String getDescription() {
		return description;
	}

	public String getLanguage() {
		return language;
	}

	public String getLink() {
		return link;
	}
}
