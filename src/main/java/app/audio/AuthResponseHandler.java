package app.audio;

import org.json.JSONObject;

/**
 * Reply of /user/updateStatus: refreshes the stored user, or drops the session when the server
 * no longer knows the token (code 401); the listener hears the outcome either way. A reply to a
 * request sent under another session (a login or logout came in between) leaves the current one
 * alone.
 */
public final class AuthResponseHandler implements ApiClient.ApiCallback {
    public final LoginManager loginManager;
    public final LoginManager.LoginListener listener;
    /** The access token that the request goes out with. */
    public final String token;

    public AuthResponseHandler(LoginManager loginManager, LoginManager.LoginListener listener) {
        this.loginManager = loginManager;
        this.listener = listener;
        this.token = loginManager.prefs.getString("SP_accessToken", "");
    }

    @Override
    public final void onSuccess(JSONObject data, String msg) {
        if (isCurrent()) {
            this.loginManager.saveUserInfo(data);
        }
        this.listener.onSuccess();
    }

    @Override
    public final void onError(int code, String msg) {
        if (code == 401 && isCurrent()) {
            this.loginManager.clearSession();
        }
        this.listener.onFailure();
    }

    private boolean isCurrent() {
        return this.token.equals(this.loginManager.prefs.getString("SP_accessToken", ""));
    }
}
