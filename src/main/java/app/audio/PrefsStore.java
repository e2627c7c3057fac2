package app.audio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store: the SharedPreferences file "my_preferences", which some screens also
 * open by name. Values are written with apply().
 */
public final class PrefsStore {
    /** Application context of the last store opened; LoginManager keeps its session through it. */
    public static Context appContext;

    public SharedPreferences preferences;

    public PrefsStore(Context context) {
        appContext = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return this.preferences.getBoolean(key, defValue);
    }

    public final void putBoolean(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }

    public final String getString(String key, String defValue) {
        return this.preferences.getString(key, defValue);
    }

    public final void putString(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    public final long getLong(String key, long defValue) {
        return this.preferences.getLong(key, defValue);
    }

    public final void putLong(String key, long value) {
        this.preferences.edit().putLong(key, value).apply();
    }
}
