/*
 * Stand-in for the old Countly analytics API ly.count.android.api.Countly (not served by any registry).
 * Nothing is sent anywhere: each event is logged with android.util.Log and kept in memory (with a copy of
 * its segmentation); getEvents() reads the kept events back.
 */
package ly.count.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Countly {

	private static final String TAG = "Countly";
	private static final Countly sharedInstance = new Countly();

	/**
	 * One recorded event.
	 */
	public static class Event {
		public final String key;
		public final Map<String, String> segmentation;
		public final int count;
		public final double sum;

		Event(String key, Map<String, String> segmentation, int count, double sum) {
			this.key = key;
			this.segmentation = segmentation;
			this.count = count;
			this.sum = sum;
		}

		@Override
		public String toString() {
			return key + " " + segmentation + " count=" + count + " sum=" + sum;
		}
	}

	private final List<Event> events = new CopyOnWriteArrayList<Event>();
	private String serverUrl;
	private String appKey;

	public static Countly sharedInstance() {
		return sharedInstance;
	}

	public void init(Context context, String serverUrl, String appKey) {
		this.serverUrl = serverUrl;
		this.appKey = appKey;
		Log.d(TAG, "init " + serverUrl + " (app key " + appKey + ")");
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count) {
		recordEvent(key, segmentation, count, 0);
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
		Map<String, String> copy = segmentation == null ? null : new HashMap<String, String>(segmentation);
		Event event = new Event(key, copy, count, sum);
		events.add(event);
		Log.d(TAG, "event " + event);
	}

	/**
	 * The events recorded so far, oldest first (the live list: tests may clear it).
	 */
	public List<Event> getEvents() {
		return events;
	}

	public void onStart() {
		Log.d(TAG, "onStart");
	}

	public void onStop() {
		Log.d(TAG, "onStop");
	}
}
