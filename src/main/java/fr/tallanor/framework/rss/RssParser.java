/*
 * Fetches an RSS feed with an HTTP GET and turns each item element into an RssEntry. The
 * constructor wires an ISUHttpRequest to the inner request listener, and start() fires it. The
 * completion callback parses the body into a DOM, keeps each item's child elements whose names
 * equal the RssKeyConfig keys, and fills the entries list. It then calls onRssReceived or
 * onRssFailed, so getEntries() is meant to be read from onRssReceived.
 */
package fr.tallanor.framework.rss;

import android.util.Log;

import fr.tallanor.framework.models.RssEntry;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RssParser {

	String rssUrl;
	RssKeyConfig keyConfig;
	RssListener listener;
	ISUHttpRequest request;
	ArrayList<RssEntry> entries;
	
	public RssParser(String rssUrl, RssKeyConfig keyConfig, RssListener listener) {
		this.rssUrl = rssUrl;
		this.listener = listener;
		this.keyConfig = keyConfig;
		
		// Field initializers run before the constructor body, so requestListener is already set
		// when it is attached below.
		request = new ISUHttpRequest(rssUrl);
		request.setMethod(ISUHttpRequest.Method.GET);
		request.setISUHttpRequestListener(requestListener);
	}
	
	public ArrayList<RssEntry> getEntries() {
		return entries;
	}
	
	public void start() {
		request.execute();
	}
	
	ISUHttpRequest.ISUHttpRequestListener requestListener = new ISUHttpRequest.ISUHttpRequestListener() {
		
		@Override
		public void onISUHttpRequestFailed(String reason) {
			// The failure reason is not passed on; the listener only receives this parser.
			listener.onRssFailed(RssParser.this);
		}
		
		@Override
		public void onISUHttpRequestCompleted(ISUHttpRequest request) {
			boolean success = false;
			// A new list replaces the previous run's entries before parsing, so a document that
			// fails to parse leaves it empty.
			entries = new ArrayList<RssEntry>();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the downloaded feed
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db;
			
			try {
				db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource( new StringReader( request.getResult() ) ));
				
				if (doc != null && doc.hasChildNodes()) {
					doc.getDocumentElement().normalize();
					NodeList channelList = doc.getElementsByTagName("channel");
					
					if (channelList != null) {
						// Items are searched in the whole document, not only under the channel
						// element; the channel lookup only comes before the search.
						NodeList rssItems = doc.getElementsByTagName("item");
						
						Log.d("RssParser", "items : " + rssItems.getLength());
						HashMap<String, String> elementsHash = new HashMap<String, String>();
						int count = rssItems.getLength();
						for(int i=0 ; i<count ; i++) {
							// Emptying the map for each item keeps fields of the previous item
							// from carrying into an item that lacks them.
							elementsHash.clear();
							NodeList nodes = rssItems.item(i).getChildNodes();
							int nCount = nodes.getLength();
							for(int n=0 ; n < nCount ; n++) {
								Node item = nodes.item(n);
								
								// Only element names exactly equal to a configured key are kept,
								// with any prefix such as dc:creator compared as written;
								// whitespace text nodes and other tags match nothing. If a tag
								// repeats in an item, the last one wins.
								if (item.getNodeName().compareTo(keyConfig.KEY_TITLE) == 0) {
									elementsHash.put(keyConfig.KEY_TITLE, item.getTextContent());
									Log.d("RssParser", "item : " + i + " " + item.getTextContent());
								} else if (item.getNodeName().compareTo(keyConfig.KEY_CONTENT) == 0) {
									elementsHash.put(keyConfig.KEY_CONTENT, item.getTextContent());
								}  else if (item.getNodeName().compareTo(keyConfig.KEY_CREATOR) == 0) {
									elementsHash.put(keyConfig.KEY_CREATOR, item.getTextContent());
								} else if (item.getNodeName().compareTo(keyConfig.KEY_DATE) == 0) {
									elementsHash.put(keyConfig.KEY_DATE, item.getTextContent());
								} else if (item.getNodeName().compareTo(keyConfig.KEY_DESCRIPTION) == 0) {
									elementsHash.put(keyConfig.KEY_DESCRIPTION, item.getTextContent());
								}  else if (item.getNodeName().compareTo(keyConfig.KEY_LANGUAGE) == 0) {
									elementsHash.put(keyConfig.KEY_LANGUAGE, item.getTextContent());
								} else if (item.getNodeName().compareTo(keyConfig.KEY_LINK) == 0) {
									elementsHash.put(keyConfig.KEY_LINK, item.getTextContent());
								}
							}
							entries.add(new RssEntry(elementsHash, keyConfig));
						}
					}
				}
				// Reached even when there is no channel or no item, so an empty feed is reported
				// as received with an empty list.
				success = true;
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} finally {
				// The finally block reports the outcome; any other exception leaves success false,
				// so onRssFailed fires before that exception propagates.
				if (success) {
					listener.onRssReceived(RssParser.this);
				} else {
					listener.onRssFailed(RssParser.this);
				}
			}
		}
	};
	
	public interface RssListener {
		public void onRssReceived(RssParser rss);
		public void onRssFailed(RssParser rss);
	}
}
