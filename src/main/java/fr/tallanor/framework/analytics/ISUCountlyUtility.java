/*
 * Wraps the Countly SDK's shared instance as an app-wide analytics helper that tags every event it
 * records with a "Plateforme" segment set to "Android". createInstance must run first: its
 * constructor calls Countly init with the context, server URL and app key, and the object is
 * stored in a static field that getInstance returns, null until then. The fixed-name helpers
 * (page, tab, push opening, ad view, ad selected) build a fresh segmentation map and record a
 * count of 1. The recordEvent overloads let callers choose the key, count, sum and extra segments.
 * onStart and onStop forward lifecycle calls to the SDK.
 */
package fr.tallanor.framework.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class ISUCountlyUtility {

	private static ISUCountlyUtility instance;
	public final String PLATFORM = "Android";
	/**
	 * When true, the two ad helpers record under keys with an "_android" suffix instead of the
	 * plain ones; it starts false.
	 */
	boolean androidSpecificAdTag = false;
	
	private ISUCountlyUtility(Context context, String serverUrl, String appKey) {
		Countly.sharedInstance().init(context, serverUrl, appKey);
	}
	
	/**
	 * Each call builds a new wrapper and runs Countly init again, replacing the previously stored
	 * instance rather than reusing it.
	 */
	public static ISUCountlyUtility createInstance(Context context, String serverUrl, String appKey){
		ISUCountlyUtility.instance = new ISUCountlyUtility(context, serverUrl, appKey);
		return ISUCountlyUtility.instance;
	}
	
	public static ISUCountlyUtility getInstance(){
		return ISUCountlyUtility.instance;
	}
	
	// use android specific ad tracking
	public void useAndroidSpecificAdTag(boolean use){
		androidSpecificAdTag = use;
	}
	
	// PAGE VIEW
	public void recordPageView(String name){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		segmentation.put("Nom", name);
		Countly.sharedInstance().recordEvent("page_view", segmentation, 1);
	}
	
	// TAB VIEW
	public void recordTabView(String name){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		segmentation.put("Nom", name);
		Countly.sharedInstance().recordEvent("tab_view", segmentation, 1);
	}
	
	// PUSH OPENING
	public void recordPushOpening(String message){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		segmentation.put("Message", message);
		Countly.sharedInstance().recordEvent("push_opening", segmentation, 1);
	}

	// AD VIEW
	public void recordAdView(String name, String link, String type){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		segmentation.put("Nom", name);
		segmentation.put("Lien", link);
		segmentation.put("Type", type);
		// With the flag set the key is "ad_view_android", otherwise "ad_view"; the four segments
		// are the same either way.
		if(androidSpecificAdTag){ Countly.sharedInstance().recordEvent("ad_view_android", segmentation, 1); }
		else { Countly.sharedInstance().recordEvent("ad_view", segmentation, 1); }
	}
	
	// AD SELECTED
	public void recordAdSelected(String name, String link, String type){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		segmentation.put("Nom", name);
		segmentation.put("Lien", link);
		segmentation.put("Type", type);
		if(androidSpecificAdTag){ Countly.sharedInstance().recordEvent("ad_selected_android", segmentation, 1); }
		else { Countly.sharedInstance().recordEvent("ad_selected", segmentation, 1); }
	}
	
	/**
	 * This event will add the platform annotation
	 * @param key
	 * @param count
	 */
	public void recordEvent(String key, int count){
		// Only the platform segment is sent here, so key and count are the only caller data.
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}
	
	/**
	 * This event will add the platform annotation
	 * @param key
	 * @param count
	 * @param sum
	 */
	public void recordEvent(String key, int count, int sum){
		HashMap<String, String> segmentation = new HashMap<String, String>();
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
	}
	
	/**
	 * This event will add the platform annotation
	 * @param key
	 * @param segmentation
	 * @param count
	 */
	public void recordEvent(String key, Map<String, String> segmentation, int count){
		// A null map is replaced by an empty one; a non-null map is the caller's own object, so
		// the "Plateforme" entry put below is still in it after the call returns.
		if(segmentation == null){ segmentation = new HashMap<String, String>(); }
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}
	
	/**
	 * This event will add the platform annotation
	 * @param key
	 * @param segmentation
	 * @param count
	 * @param sum
	 */
	public void recordEvent(String key, Map<String, String> segmentation, int count, int sum){
		// Null handling is the same as in the three-argument overload; count and sum go to the SDK
		// unchanged.
		if(segmentation == null){ segmentation = new HashMap<String, String>(); }
		segmentation.put("Plateforme", PLATFORM);
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
	}
	
	/**
	 * Pair each call with onStop; both act on the SDK instance set up by createInstance.
	 */
	public void onStart(){
		Countly.sharedInstance().onStart();
	}
	
	public void onStop(){
		Countly.sharedInstance().onStop();
	}

}
