/*
 * Stand-in for Google's com.google.android.gcm.GCMRegistrar (Google's push service; not served by any
 * registry). It plays both the device and Google: register() makes a fresh registration id, keeps it in
 * this stand-in's SharedPreferences and delivers it to the app as Google would, with a broadcast
 * "com.google.android.c2dm.intent.REGISTRATION" carrying "registration_id", addressed to the app's package
 * (GCMBroadcastReceiver then passes it to the app's GCMIntentService). The "registered on server" flag
 * is remembered in the same SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Makes and stores a new registration id, then broadcasts it to the app (asynchronously, like Google).
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "standin-" + UUID.randomUUID().toString();
		Log.d(TAG, "register, sender ids " + java.util.Arrays.toString(senderIds) + " -> " + regId);
		setRegistrationId(context, regId);

		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
