/*
 * Wraps the app's private PREF_MCPE_ADDONS preferences in one shared instance that init builds
 * from the application context; getInstance returns null until init has run.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, read by type.
 */
public class PrefsStore {

    private static PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PrefsStore(context.getApplicationContext());
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    /**
     * A missing Boolean is false; other missing values are null.
     */
    public <T> T get(String key, Class<T> type) {
        // Reading from getAll instead of the typed getters means a value stored with another type
        // yields null, not a ClassCastException.
        Object value = prefs.getAll().get(key);
        if (value == null && type == Boolean.class) {
            return type.cast(false);
        }
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
