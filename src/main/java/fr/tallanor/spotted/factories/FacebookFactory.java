/*
 * Wraps two Graph API calls made through the Facebook SDK's active session: one fetches the
 * signed-in user and the other searches pages by name. Both run asynchronously and report only
 * through the callback they are given.
 */
package fr.tallanor.spotted.factories;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

public class FacebookFactory {
	
	final String applicationToken = "YOUR_APP_ID|YOUR_APP_SECRET";
	
	public FacebookFactory() {
	
	}
	
	static FacebookFactory instance;
	
	public static void getMe(Request.GraphUserCallback callback) {
	    Request.executeMeRequestAsync(Session.getActiveSession(), callback);
	}
	
	public static void searchPage(String pageName, Request.Callback callback) {
		Bundle params = new Bundle();
		// The query gets a "Spotted " prefix unless it already contains Spotted or spotted. For
		// example, "Paris" becomes "Spotted Paris". "SPOTTED Lyon" matches neither spelling, so it
		// becomes "Spotted SPOTTED Lyon".
		params.putString("q", (pageName.contains("Spotted") || pageName.contains("spotted")) ? pageName : "Spotted " + pageName);
		params.putString("type", "page");
		params.putString("fields", "name,likes,talking_about_count,category,description");
		
		Request request = new Request(Session.getActiveSession(), "search", params, HttpMethod.GET);

		request.setCallback(callback);
		request.executeAsync();
	}
	
	
}
