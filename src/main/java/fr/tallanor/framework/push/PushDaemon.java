/*
 * Talks to a push-notification server over HTTP: it registers the device's GCM token, keeps the id
 * the server returns, manages event subscriptions for that id, and posts or deletes events. Each
 * network method builds an ISUHttpRequest from the URL prefix host+":"+port, sets a listener and
 * executes it, so outcomes reach callers only through the listener interfaces or the log. Host and
 * port must be set before any request is made. Subscription and ping URLs also embed pushdId,
 * which the constructor loads from shared preferences and register replaces. A single shared
 * instance is kept by createInstance and handed out by getInstance.
 */
package fr.tallanor.framework.push;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequest.ISUHttpRequestListener;
import fr.tallanor.framework.net.ISUHttpRequest.Method;
import fr.tallanor.framework.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDaemon {
	
	private static final String TAG = "PushDaemon";
	
	// On gère le singleton ici
	private static PushDaemon 		instance;
	
	Context							context;
	/**
	 * Joined to port with a colon and no other change, so host "h" and port 8080 give URLs such as
	 * "h:8080/subscribers".
	 */
	String 							host;
	int 							port;
	/**
	 * Sent as the "lang" form field by register and ping.
	 */
	String 							lang			= "fr";
	/**
	 * Stays null when the device has no accounts, and subscribeBroadcast then skips the per-user
	 * channel.
	 */
	String							userUDID;
	/**
	 * In-memory copy of the server id used in URLs; null when nothing is stored and register has
	 * not yet succeeded.
	 */
	String							pushdId;
	/**
	 * Only exposed through areDebugChannelsAllowed; no method here reads it before subscribing to
	 * debug channels.
	 */
	boolean							allowDebugChannels = true;
	/**
	 * Passed to GCMRegistrar.register when ping finds the stored id rejected.
	 */
	String							gcmKey;
	SharedPreferences				preferences;
	
	/**
	 * Receives the outcome of register, with the new id on success or a reason on failure.
	 */
	public interface OnPushDaemonRegisterListener {
				
		public void onPushDaemonRegistered(String pushdId);
		public void onPushDaemonFailed(String reason);
		
	}
	
	public interface OnGetSubscribedEventsListener {
		
		public void onPushDaemonSubscribedEventsReceived(ArrayList<String> arr);
		public void onPushDaemonSubscribedEventsFailed(String reason);
		
	}
	
	public interface OnAddEventSubscriptionListener {
		
		public void onPushDaemonAddedEventSubscription(String event);
		public void onPushDaemonFailedToAddEventSubscription(String reason);
		
	}

	public interface OnDeleteEventSubscriptionListener {
		
		public void onPushDaemonDeletedEventSubscription(String event);
		public void onPushDaemonFailedToDeleteEventSubscription(String reason);
		
	}

	/**
	 * Loads any previously saved server id and derives the user identifier from the first device
	 * account.
	 */
	public PushDaemon(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("isuframework_settings", Context.MODE_PRIVATE);
		this.pushdId = getPushdId();
		ArrayList<Account> accounts = ISUTools.getDeviceAccounts(context);
		if (accounts.size()>0) {
			String email = accounts.get(0).name;
			// The account name is turned into bytes with the platform default charset, then
			// encoded with web-safe Base64 so the result can sit inside the "user"+udid channel
			// name that ends up in a URL path.
			String udid = Base64.encodeWebSafe(email.getBytes(), false);
			this.userUDID = udid;
		}
	}
	
	/**
	 * Builds a new instance each time and makes it the shared one, dropping any earlier instance.
	 */
	public static PushDaemon createInstance(Context context) {
		instance = new PushDaemon(context);		
		return instance;
	}
	
	public static PushDaemon getInstance() {
		return instance;
	}
	
	public void setServer(String host, int port) {
		this.host = host;
        this.port = port;
	}
	
	public void setGCMKey(String key) {
		this.gcmKey = key;
	}
	
	public void setAllowDebugChannels(boolean allowDebugChannels) {
		this.allowDebugChannels = allowDebugChannels;
	}
	
	public boolean areDebugChannelsAllowed() {
		return this.allowDebugChannels;
	}
	
	public void register(String deviceToken, final OnPushDaemonRegisterListener listener) {
	    // Posts the token as a form to /subscribers with proto "gcm" and the current lang.
	    ISUHttpRequest request = new ISUHttpRequest(host+":"+port+"/subscribers");
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.POST);
		request.addPostParam("proto", "gcm");
		request.addPostParam("token", deviceToken);
		request.addPostParam("lang", lang);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "register error : "+message);
				listener.onPushDaemonFailed(message);
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "register result : "+result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A reply without an "error" key counts as success only if it also has "id"; a
					// reply like {} makes getString("id") throw, which ends in "Unknown error"
					// through the catch below.
					if (jsonObj!=null && !jsonObj.has("error")) {
						// The id is saved before the listener is told, so the listener can already
						// read it through getPushdId.
						setPushdId(jsonObj.getString("id"));
						listener.onPushDaemonRegistered(jsonObj.getString("id"));
					}
					else if (jsonObj!=null && jsonObj.has("error")) {
						listener.onPushDaemonFailed(jsonObj.getString("error"));
					}
					else {
						listener.onPushDaemonFailed("Unknown error");
					}
				} catch (JSONException e) {
					listener.onPushDaemonFailed("Unknown error");
					e.printStackTrace();
				}
			}
		});

		request.execute();
	}
	
	public void ping(final Context context) {
		
	    // Posts lang to this device's subscriber URL; a request failure is ignored without any
	    // callback.
	    ISUHttpRequest request = new ISUHttpRequest(host+":"+port+"/subscriber/"+pushdId);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.POST);
		request.addPostParam("lang", lang);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				Log.d(TAG, "Ping Status code : " + request.getStatusCode());
				// A 404 means the server no longer knows the stored id, so GCM is told the device
				// is unregistered on the server and a fresh GCM registration is started with
				// gcmKey.
				if (request.getStatusCode() == 404) {
					Log.d(TAG, "Le pushd id est invalide");
					GCMRegistrar.setRegisteredOnServer(context, false);
					GCMRegistrar.register(context, gcmKey);
				}
			}
		});

		request.execute();
		
	}
	
	////////////////////
	// B R O A D C A S T
	////////////////////
	
	public void subscribeBroadcast() {
		// Channels are subscribed without listeners, so their outcomes appear only in the log.
		subscribeEvent("broadcast_push", null);
		subscribeEvent("broadcast_android", null);
		if (this.userUDID != null) {
			subscribeEvent("user"+userUDID, null);
		}
	}
	
	public void subscribeBroadcastDebug() {
		// Subscribes whether or not debug channels are allowed; callers decide through
		// areDebugChannelsAllowed.
		subscribeEvent("debug-broadcast_push", null);
		subscribeEvent("debug-broadcast_android", null);
	}
	
	//////////////////
	// S U B S C R I B
	//////////////////
	
	public void subscribeEvent(final String event, final OnAddEventSubscriptionListener listener) {
		
		// POSTs to the subscription path for this device's id; listener may be null.
		String urlString = host+":"+port+"/subscriber/"+pushdId+"/subscriptions/"+event;
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.POST);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "subscribe "+event+" error : "+message);
				if (listener!=null) {
					listener.onPushDaemonFailedToAddEventSubscription(message);
				}
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "subscribe "+event+" result : " + result);
				// Any non-null body counts as success; the HTTP status code is not looked at.
				if (result != null) {
					if (listener!=null) {
						listener.onPushDaemonAddedEventSubscription(event);
					}
				}
				else if (listener!=null) {
					listener.onPushDaemonFailedToAddEventSubscription("Unknown error");
				}
			}
		});
		request.execute();
	}
	
	
	public void unsubscribeEvent(final String event, final OnDeleteEventSubscriptionListener listener) {
		
		// Same path as subscribeEvent but sent as DELETE; listener may be null.
		String urlString = host+":"+port+"/subscriber/"+pushdId+"/subscriptions/"+event;
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.DELETE);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "unsubscribe  "+event+" error : "+message);
				if (listener!=null) {
					listener.onPushDaemonFailedToDeleteEventSubscription(message);
				}					
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "unsubscribe "+event+" result : "+result);
				// As with subscribing, any non-null body is reported as a successful removal.
				if (result != null) {
					if (listener!=null) {
						listener.onPushDaemonDeletedEventSubscription(event);
					}
				}
				else if (listener!=null) {
					listener.onPushDaemonFailedToDeleteEventSubscription("Unknown error");
				}
			}
		});
		request.execute();
	}
	
	/**
	 * The userUDID parameter hides the field of the same name and takes the place of pushdId in
	 * the URL, so this subscribes another subscriber id to the event.
	 */
	public void subscribeUserToEvent(final String userUDID, final String event, final OnAddEventSubscriptionListener listener) {
		
		String urlString = host+":"+port+"/subscriber/"+userUDID+"/subscriptions/"+event;
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.POST);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "subscribe "+event+" error : "+message);
				if (listener!=null) {
					listener.onPushDaemonFailedToAddEventSubscription(message);
				}
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "subscribe "+event+" result : " + result);
				if (result != null) {
					if (listener!=null) {
						listener.onPushDaemonAddedEventSubscription(event);
					}
				}
				else if (listener!=null) {
					listener.onPushDaemonFailedToAddEventSubscription("Unknown error");
				}
			}
		});
		request.execute();
	}
	
	//////////////////
	// G E T  E V E N T S
	//////////////////
	
	public void requestSubscribedEvents(final OnGetSubscribedEventsListener listener) {
		
		// Fetches the subscription map for this device's id; listener must not be null here.
		String urlString = host+":"+port+"/subscriber/"+pushdId+"/subscriptions";
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.setMethod(Method.GET);
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "request subscribed events error : "+message);
				listener.onPushDaemonSubscribedEventsFailed(message);
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "request subsribed events result : " + result);
				try {
					// Only the keys of the returned object become event names, and their values
					// are ignored; a body such as {"a":{},"b":{}} yields ["a","b"] in the order
					// JSONObject iterates them.
					JSONObject objResult = new JSONObject(result);
					Iterator<String> keys = objResult.keys();
					ArrayList<String> subscribedEvents = new ArrayList<String>();
					while(keys.hasNext() ) {
						String key = keys.next();
						subscribedEvents.add(key);
				    }
					listener.onPushDaemonSubscribedEventsReceived(subscribedEvents);
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not a JSON object is reported with the parser's message.
					listener.onPushDaemonSubscribedEventsFailed(e.getMessage());
				}				
			}
		});
		request.execute();
	}
	
	//////////////////
	// PUSH
	//////////////////
	
	public void sendPush(String event, String title, String msg, Map<String, Object> datas) {
		
		// Posts msg, title and sound "default" to the event URL; outcomes are only logged.
		String urlString = host+":"+port+"/event/"+event;
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.POST);
		request.addPostParam("msg", msg);
		request.addPostParam("title", title);
		request.addPostParam("sound", "default");
		if (datas != null) {
			// The extra data is serialised as JSON indented by two spaces; if serialisation
			// throws, the field is left out but the push is still sent.
			JSONObject obj = new JSONObject(datas);
			try {
				request.addPostParam("data.extra", obj.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "error : "+message);
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "result : "+result + "\nStatus code : " + request.getStatusCode());
			}
		});
		request.execute();
	}
	
	public void sendBroadcastPush(String title, String msg, Map<String, Object> datas) {
		// Posts to the "broadcast_push" channel, the same one subscribeBroadcast joins.
		sendPush("broadcast_push", title, msg, datas);
	}
	
	public void deleteEvent(String event) {
		
		// Sends DELETE to the event URL, logging the body and status code only.
		String urlString = host+":"+port+"/event/"+event;
		ISUHttpRequest request = new ISUHttpRequest(urlString);
		request.addHeader("Content-type", "application/x-www-form-urlencoded");
		request.setMethod(Method.DELETE);

		request.setISUHttpRequestListener(new ISUHttpRequestListener() {
			
			@Override
			public void onISUHttpRequestFailed(String message) {
				Log.d(TAG, "error : "+message);
			}
			
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "result : "+result + "\nStatus code : " + request.getStatusCode());
			}
		});
		request.execute();
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getUserUDID() {
		return userUDID;
	}
	
	/**
	 * Reads the stored value rather than the field, so it returns null until an id has been saved.
	 */
	public String getPushdId() {
		return preferences.getString("pushd_id", null);
	}

	public void setPushdId(String pushdId) {
		this.pushdId = pushdId;
		// commit writes the preference synchronously, so the id is stored before this method
		// returns.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pushd_id", pushdId);
		editor.commit();
	}
}
