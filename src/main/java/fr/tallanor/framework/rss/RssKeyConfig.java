package fr.tallanor.framework.rss;

/**
 * Names of the item elements RssParser reads. The defaults are the usual RSS 2.0 names; a feed
 * using other names gets its own values set before the parser is created.
 */
public class RssKeyConfig {

	public String KEY_TITLE			= "title";
	public String KEY_CONTENT		= "content:encoded";
	public String KEY_CREATOR		= "dc:creator";
	public String KEY_DATE			= "pubDate";
	public String KEY_DESCRIPTION	= "description";
	public String KEY_LANGUAGE		= "language";
	public String KEY_LINK			= "link";

}
