/*
 * Keeps the DAV sync state in a private preferences file named by NAME. Every write uses commit,
 * so the value is stored synchronously before the setter returns. getInstance builds a new wrapper
 * on each call, and instances share state only through that file. Unset sync flags read as false
 * and an unset email reads as null.
 */
package app.caldav;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The DAV sync state kept in the app's preferences: the signed-in server, user and account name
 * and whether a contact or calendar sync is running.
 */
public class SyncPreferences {
    private static final String NAME = "davserver_sync";
    private final SharedPreferences preferences;

    private SyncPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SyncPreferences getInstance(Context context) {
        return new SyncPreferences(context);
    }

    public void putBoolean(String key, boolean value) {
        // commit blocks until the write is stored and discards its success result.
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Does the same as putBoolean.
     */
    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Reads as false until something stores true under this key.
     */
    public boolean isCaldavSyncing() {
        return preferences.getBoolean("syncServerCaldavSyncStatus", false);
    }

    public boolean isCarddavSyncing() {
        return preferences.getBoolean("syncServerCarddavSyncStatus", false);
    }

    public String getEmail() {
        return preferences.getString("email", null);
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).commit();
    }

    public void setUrl(String url) {
        preferences.edit().putString("url", url).commit();
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).commit();
    }
}
