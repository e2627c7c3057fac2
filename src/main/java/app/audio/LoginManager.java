package app.audio;

import android.content.Context;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The logged-in user, kept in PrefsStore: access token, uid, bound phone and the membership
 * expiry that the server reports (milliseconds since the epoch, 0 for none).
 */
public final class LoginManager {
    public interface LoginListener {
        void onSuccess();

        void onFailure();
    }

    public static LoginManager instance;

    public Context context;
    public PrefsStore prefs;

    public LoginManager(Context context) {
        this.context = context;
        this.prefs = new PrefsStore(context);
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager(PrefsStore.appContext);
        }
        return instance;
    }

    /**
     * Stores the user object of a login, registration, phone binding or status reply.
     */
    public final void saveUserInfo(JSONObject data) {
        long expireTime = data.optLong("expireTime", 0L);
        this.prefs.putString("SP_accessToken", data.optString("accessToken", ""));
        this.prefs.putString("SP_uid", data.optString("uid", ""));
        this.prefs.putString("SP_phone", data.optString("phone", ""));
        this.prefs.putLong("SP_loginExpireTime", expireTime);
        // The date shown beside the membership status.
        this.prefs.putString("SP_loginExpireDate", expireTime > 0L
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(expireTime)) : "");
    }

    public final void clearSession() {
        this.prefs.preferences.edit()
                .remove("SP_accessToken")
                .remove("SP_uid")
                .remove("SP_phone")
                .remove("SP_loginExpireTime")
                .remove("SP_loginExpireDate")
                .apply();
    }

    public final boolean isLoggedIn() {
        return !this.prefs.getString("SP_accessToken", "").isEmpty();
    }

    public final String getPhone() {
        return this.prefs.getString("SP_phone", "");
    }

    /**
     * True unless the membership expiry from the server lies in the future; a user who is not
     * logged in has none.
     */
    public final boolean isExpired() {
        return System.currentTimeMillis() >= this.prefs.getLong("SP_loginExpireTime", 0L);
    }
}
