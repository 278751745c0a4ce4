/*
 * Keeps string key/value pairs in memory and mirrors them to a private SharedPreferences file
 * named from the given name. The constructor loads the file into the map. set() changes only the
 * map and schedules one write two seconds later, while get() and containsKey() read the map alone.
 * The delayed sync rewrites the whole file from the map after trimming it to the key limit, and
 * clear() empties both at once.
 */
package fr.tallanor.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ISUDataStorage {
	
	HashMap<String, String> hash;
	SharedPreferences prefs;
	boolean willSync;
	String dataFile;
	int maxKeyCount = 25;
	
	static final String TAG = "ISUDataStorage";
	
	public ISUDataStorage(Context context, String name) {
		hash = new HashMap<String, String>();
		dataFile = "isudatastorage_" + name;
		prefs = context.getSharedPreferences(dataFile, Context.MODE_PRIVATE);
		
		Map<String, ?> prefMap = prefs.getAll();
		for(String key : prefMap.keySet()) {
			// Every stored value must be a String; any other type in the file fails this cast.
			hash.put(key, (String)prefMap.get(key));
		}
		willSync = false;
	}
	
	public synchronized void clear() {
		Log.w(TAG, "Clearing data stored in " + dataFile);
		hash.clear();
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	public synchronized String set(String key, String value) {
		onKeyChanged(key);
		return hash.put(key, value);
	}
	
	public String get(String key) {
		return hash.get(key);
	}
	
	public boolean containsKey(String key) {
		// A key mapped to null counts as absent.
		return hash.get(key) != null;
	}
	
	public void setMaximumAllowedKeys(int count) {
		Log.w(TAG, "max allowed keys : " + count);
		// The new limit is applied at the next sync, not right away.
		maxKeyCount = count;
	}
	
	public int getMaximumAllowedKeys() {
		return maxKeyCount;
	}
	
	private synchronized void sync() {
		if (prefs != null && hash != null) {
			Log.d(TAG, "Syncing data with " + dataFile);
			SharedPreferences.Editor edit = prefs.edit();
			edit.clear();
			
			Log.d(TAG, "key count : " + hash.size());
			if (hash.size() > maxKeyCount) {
				Log.d(TAG, "hash exceed max key count, removing some elements...");
				// HashMap iteration order is unspecified, so which keys go is arbitrary; with 27
				// keys and a limit of 25, two are dropped from both memory and the file.
				while (hash.size() > maxKeyCount) {
					String key = hash.keySet().iterator().next();
					Log.d(TAG, "removing object for key: " + key);
					hash.remove(key);
				}
			}
			
			for(String key : hash.keySet()) {
				edit.putString(key, hash.get(key));
			}
			
			edit.commit();
			willSync = false;
			Log.d(TAG, "Syncing done");
		} else {
			Log.e(TAG, "Syncing error");
		}
	}
	
	private void onKeyChanged(String key) {
		Log.d(TAG, "onKeyChanged called for key " + key);
		// The flag folds several set() calls within the two-second window into one write; sync()
		// clears it.
		if (!willSync) {
			willSync = true;
			
			final TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					sync();
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 2000);
		}
	}
}
