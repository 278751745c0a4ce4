package fr.tallanor.spotted;

import android.app.Application;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.net.ISUHttpRequestCache;
import fr.tallanor.framework.push.PushDaemon;

import java.util.ArrayList;

/**
 * Creates the shared services (analytics, push daemon) and registers the device for push.
 */
public class SpottedApplication extends Application {
	
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Assigned by GCMIntentService when a push arrives before onCreate has run.
	 */
	static Context context;
	static Page currentPage;
	static ArrayList<String> subscribedEvents;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ISUHttpRequestCache.createInstance(this);
		
		ISUCountlyUtility.createInstance(this, "http://app-backend.example/countly", "YOUR_COUNTLY_APP_KEY");
		
		PushDaemon pushDaemon = PushDaemon.createInstance(this);
		pushDaemon.setServer("http://pushd.example", 8085);
		pushDaemon.setGCMKey(GCM_SENDER_ID);
		
		// A registered device only checks that pushd still knows it, and registers again otherwise.
		if (GCMRegistrar.getRegistrationId(this).length() == 0 || !GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.register(this, GCM_SENDER_ID);
		} else {
			pushDaemon.ping(this);
		}
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static Page getCurrentPage() {
		return currentPage;
	}
	
	public static void setCurrentPage(Page page) {
		currentPage = page;
	}
	
	public static ArrayList<String> getSubscribedEvents() {
		return subscribedEvents;
	}
	
	public static void setSubscribedEvents(ArrayList<String> events) {
		subscribedEvents = events;
	}
}
