/*
 * Keeps one shared ISUDataStorage under the name "fb_cache", with its key limit set at creation;
 * getInstance returns null until createInstance runs, and each createInstance call replaces the
 * shared instance.
 */
package fr.tallanor.framework.facebook.factories;

import android.content.Context;

import fr.tallanor.framework.util.ISUDataStorage;

public class FacebookCache extends ISUDataStorage {
    final static String TAG = "FacebookCache";

    static FacebookCache instance;

    public static FacebookCache createInstance(Context context, int maxAllowedItems) {

        instance = new FacebookCache(context, "fb_cache");
        instance.setMaximumAllowedKeys(maxAllowedItems);

        return instance;
    }

    public static FacebookCache getInstance() {

        return instance;
    }

    /**
     * Private, so instances come only from createInstance.
     */
    private FacebookCache(Context context, String fileName) {

        super(context, fileName);
    }
}
