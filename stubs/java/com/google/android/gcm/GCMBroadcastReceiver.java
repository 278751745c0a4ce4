/*
 * Stand-in for Google's com.google.android.gcm.GCMBroadcastReceiver (Google's push service; not served by
 * any registry). Declared in the manifest for the REGISTRATION and RECEIVE actions, it hands each intent
 * it gets to the app's intent service "<package>.GCMIntentService", as the real receiver does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive: " + intent.getAction());
		String className = context.getPackageName() + ".GCMIntentService";
		GCMBaseIntentService.runIntentInService(context, intent, className);
	}
}
