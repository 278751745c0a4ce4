package fr.tallanor.framework.net;

import android.content.Context;

import fr.tallanor.framework.util.ISUDataStorage;

/**
 * Cache des réponses texte des requêtes GET, par URL complète (avec sa query), gardé dans les
 * SharedPreferences. createInstance doit être appelé (par exemple dans Application.onCreate) avant
 * la création des ISUHttpRequest : jusque-là getInstance renvoie null et les requêtes n'utilisent
 * pas de cache.
 */
public class ISUHttpRequestCache extends ISUDataStorage {
	final static String TAG = "ISUHttpRequestCache";

	static ISUHttpRequestCache instance;

	/**
	 * Each call replaces the shared instance.
	 */
	public static ISUHttpRequestCache createInstance(Context context) {
		instance = new ISUHttpRequestCache(context, "http_request_cache");
		return instance;
	}

	public static ISUHttpRequestCache getInstance() {
		return instance;
	}

	private ISUHttpRequestCache(Context context, String fileName) {
		super(context, fileName);
	}
}
