/*
 * Keeps string values in a private SharedPreferences file named mf_sdk.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in the app's SharedPreferences.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("mf_sdk", Context.MODE_PRIVATE);
    }

    public static PreferenceStore get(Context context) {
        // Returns a new wrapper on each call, but every wrapper reads and writes the same file.
        return new PreferenceStore(context);
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }
}
