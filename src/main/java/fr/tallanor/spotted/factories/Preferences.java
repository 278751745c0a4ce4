/*
 * Keeps a few app settings (the user's Facebook id and name, the last data update time, the pushd
 * id, the last page id and the silent-push flag) in the private "settings" shared preferences
 * file, reached through one lazily built instance. Each setter commits its one key at once, and
 * each getter returns null, 0 or false when its key was never written.
 */
package fr.tallanor.spotted.factories;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import fr.tallanor.spotted.SpottedApplication;

public class Preferences {
	
	private SharedPreferences preferences;
	
	private static Preferences _instance;
	
	/**
	 * Builds the instance on the first call and returns that same object afterwards;
	 * SpottedApplication.getContext() must already return a context by then, because the
	 * constructor opens the preferences file through it.
	 */
	public static Preferences getInstance() {
		if (_instance == null)
			_instance = new Preferences();
		return _instance;
	}
	
	private Preferences() {
		preferences = SpottedApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	public void setFacebookId(String fbId) {
		Editor editor = preferences.edit();
		editor.putString("fb_id", fbId);
		// commit() writes synchronously before returning, so any later getter reads the new value
		// back; the same edit-put-commit pattern is used by every setter here.
		editor.commit();
	}
	
	public String getFacebookName() {
		return preferences.getString("fb_name", null);
	}
	
	public void setFacebookName(String fbName) {
		Editor editor = preferences.edit();
		editor.putString("fb_name", fbName);
		editor.commit();
	}
	
	public String getFacebookId() {
		return preferences.getString("fb_id", null);
	}
	
	public void setLastDataUpdate(long timestamp) {
		Editor editor = preferences.edit();
		editor.putLong("data_update", timestamp);
		editor.commit();
	}
	
	public long getLastDataUpdate() {
		// Zero stands for "never updated", so a caller comparing against it treats the data as
		// older than any real timestamp.
		return preferences.getLong("data_update", 0);
	}
	
	public void setPushdId(String pushdId) {
		Editor editor = preferences.edit();
		editor.putString("pushd_id", pushdId);
		editor.commit();
	}
	
	public String getPushdId() {
		return preferences.getString("pushd_id", null);
	}
	
	public void setLastPageId(String pageId) {
		Editor editor = preferences.edit();
		editor.putString("page_id", pageId);
		editor.commit();
	}
	
	public String getLastPageId() {
		return preferences.getString("page_id", null);
	}
	
	/**
	 * Stores whether push notifications should be silent
	 * @param silent : true for silent push notifications
	 */
	public void setSilenPush(boolean silent) {
		Editor editor = preferences.edit();
		editor.putBoolean("push_is_silent", silent);
		editor.commit();
	}
	
	/**
	 * Tells if push notifications should be silent
	 * @return boolean
	 */
	public boolean isPushSilent() {
		// Defaults to false, so notifications are not silent until the switch in the settings
		// screen has been turned on once.
		return preferences.getBoolean("push_is_silent", false);
	}
	
}
