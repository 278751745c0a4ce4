/*
 * Handles Google Cloud Messaging callbacks for the app. onMessage reads the push extras. When a
 * title and a message are present and a Facebook id is stored, it builds a system notification
 * through generateNotification, which opens PageFeedActivity with an optional url or page taken
 * from the JSON extra. onRegistered hands the GCM registration id to the PushDaemon singleton; on
 * success the returned push id is saved in Preferences and in the daemon, which then subscribes to
 * broadcasts. GCMRegistrar records whether server registration worked.
 */
package fr.tallanor.spotted;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.factories.Preferences;

import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GCMIntentService";
	PushDaemon pushDaemon = PushDaemon.getInstance();
	
	String value;
	
	public GCMIntentService() {
		// The sender id passed up tells the GCM base service which sender to register with.
		super(SpottedApplication.GCM_SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onMessage, errorId = " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage");

		Set<String> keys = intent.getExtras().keySet();
		for(String key : keys) {
			Log.d(TAG, key + " : " + intent.getStringExtra(key));
		}
		
		// Both title and message must be present for a notification; an unparsable extra only logs
		// and leaves extra null, so the notification still appears, without a target.
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		JSONObject extra = null;
		if (intent.hasExtra("extra")) {
			try {
				extra = new JSONObject(intent.getStringExtra("extra"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (title != null && message != null) {
			// Notifications are shown only while a Facebook id is stored in Preferences.
			if (Preferences.getInstance().getFacebookId() != null) {
				generateNotification(context, title, message, extra);
			}
		}
	}

	@Override
	protected void onRegistered(final Context context, String regId) {
		Log.v(TAG, "onRegistered : " + regId);
		pushDaemon.register(regId, new PushDaemon.OnPushDaemonRegisterListener() {
			
			@Override
			public void onPushDaemonRegistered(String pushId) {
				// The push id is kept in Preferences and handed to the daemon before the broadcast
				// subscription is made; GCMRegistrar then marks the device as registered on the
				// server.
				Preferences.getInstance().setPushdId(pushId);
				pushDaemon.setPushdId(pushId);
				pushDaemon.subscribeBroadcast();
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
			
			@Override
			public void onPushDaemonFailed(String reason) {
				// Marking the device as not registered lets GCMRegistrar.isRegisteredOnServer
				// report the failure.
				GCMRegistrar.setRegisteredOnServer(context, false);
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(TAG, "onUnregistered : " + regId);
		  if (!GCMRegistrar.isRegisteredOnServer(context)) {
		    Log.i(TAG, "Ignoring unregister callback");
		  }
	}

	static void unregister(final Context context, final String regId) {
	    Log.i(TAG, "unregistering device (regId = " + regId + ")");
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void generateNotification(Context context, String title, String message, JSONObject extra) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
		
		String openPageId = null;
		
		// Creation of the intent based on the clicked notification (extra data)
		Intent notificationIntent = new Intent(context, PageFeedActivity.class);
		notificationIntent.putExtra("message", message);
		// open_url takes precedence: when both keys are present only the url is passed and
		// openPageId stays null.
		if (extra != null) {
			try {
				if (extra.has("open_url")) {
					notificationIntent.putExtra("open_url", extra.getString("open_url"));
				} else if (extra.has("open_page")) {
					notificationIntent.putExtra("open_page", extra.getString("open_page"));
					openPageId = extra.getString("open_page");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP delivers the
		// intent to a PageFeedActivity already on top instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
		        | Intent.FLAG_ACTIVITY_NEW_TASK);
		// A request code of its own (the time) keeps each notification's extras; FLAG_ONE_SHOT means
		// the pending intent can be used only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when,
		        notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Up to Ice Cream Sandwich the support builder is used; that branch sets no sound and no
		// big-text style.
		if (ISUTools.getOSVersion() <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NotificationCompat.Builder compatNotificationBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(icon).setLargeIcon(largeIcon).setContentTitle(title)
			.setContentText(message).setTicker(message)
			.setWhen(when)
			.setContentIntent(contentIntent);
			Notification notification = compatNotificationBuilder.getNotification();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Date date = new Date();
			// The id comes from the time in milliseconds, so each push gets its own notification.
			int notificationId = (int) date.getTime();
			// Pushes that open a page use that page id as the tag with a fixed id of 1, so a later
			// push for the same page replaces the earlier notification, while other pushes each
			// get a new one.
			if (openPageId != null) {
				notificationId = 1;
	        	notificationManager.notify(openPageId, notificationId, notification);
	        } else {
	        	notificationManager.notify(notificationId, notification);
			}
		} else {
			Notification notification;
			Notification.Builder notificationBuilder = new Notification.Builder(context)
					.setContentTitle(title).setContentText(message)
					.setSmallIcon(icon)
					.setLargeIcon(largeIcon)
					.setContentIntent(contentIntent);
			// The default notification sound plays unless the user chose silent pushes.
			if (Preferences.getInstance().isPushSilent() == false) {
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			// Fills the shared application context from this service's context when it has not
			// been set yet.
			if (SpottedApplication.getContext() == null)
				SpottedApplication.context = context;
			
			// This branch covers API 15 and above, so the else case is API 15 alone, which gets no
			// big-text style.
			if (ISUTools.getOSVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
				notification = notificationBuilder.build();
			} else {
				notification = notificationBuilder.getNotification();
			}
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        Date date = new Date();
			// The cast keeps only the low 32 bits of the time, so the id may be negative.
			int notificationId = (int) date.getTime();
	        if (openPageId != null) {
	        	notificationId = 1;
	        	notificationManager.notify(openPageId, notificationId, notification);
	        } else {
	        	notificationManager.notify(notificationId, notification);
			}
		}
	}
}
