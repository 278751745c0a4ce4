/*
 * Stand-in for Google's com.google.android.gcm.GCMBaseIntentService (Google's push service; not served by
 * any registry). An IntentService that dispatches GCM intents to the app's callbacks:
 * REGISTRATION with "registration_id" -> onRegistered, with "error" -> onError, with "unregistered" ->
 * onUnregistered; RECEIVE -> onMessage. Unlike the real class, onHandleIntent is public, so that the
 * host's device glue can run the intent of a started service (Robolectric records startService calls but
 * does not run them).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Starts the service named className with the given intent.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, className);
		context.startService(serviceIntent);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Context context = this;
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else {
			Log.w(TAG, "Ignoring intent " + action + " (senders " + Arrays.toString(senderIds) + ")");
		}
	}
}
