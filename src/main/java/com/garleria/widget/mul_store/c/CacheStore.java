/*
 * Keeps two strings in the default shared preferences: the cached promo list text and the read
 * message ids. Both getters return an empty string when nothing is stored.
 */
package com.garleria.widget.mul_store.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

/** The cached promo list (JSON) and the ids of the promo messages already read. */
public class CacheStore {
    private static final String JSON = "promo_json";
    private static final String MSG_IDS = "promo_msg_ids";

    public static String getCachedJson(Context context) {
        return prefs(context).getString(JSON, "");
    }

    public static void saveCachedJson(Context context, String json) {
        prefs(context).edit().putString(JSON, json).apply();
    }

    /** How many promos the cached list holds. */
    public static int getCacheSize(Context context) {
        try {
            // Parses the whole cached text on each call; nothing cached or text that is not a JSON
            // array gives 0.
            return new JSONArray(getCachedJson(context)).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    public static String getMsgPrefix(Context context) {
        return prefs(context).getString(MSG_IDS, "");
    }

    /** Stores msgIds, the ids read so far with the new one already appended by the caller. */
    public static void appendMsgId(Context context, String msgIds) {
        // Overwrites the stored ids, so read them with getMsgPrefix, append, then store the whole
        // string.
        prefs(context).edit().putString(MSG_IDS, msgIds).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
