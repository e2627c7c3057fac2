package app.audio;

import org.json.JSONObject;

/**
 * Reply of /user/updateStatus: refreshes the stored user, or drops the session when the server
 * no longer knows the token (code 401); the listener hears the outcome either way.
 */
public final class AuthResponseHandler implements ApiClient.ApiCallback {
    public final LoginManager loginManager;
    public final LoginManager.LoginListener listener;

    public AuthResponseHandler(LoginManager loginManager, LoginManager.LoginListener listener) {
        this.loginManager = loginManager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject data, String msg) {
        this.loginManager.saveUserInfo(data);
        this.listener.onSuccess();
    }

    @Override
    public final void onError(int code, String msg) {
        if (code == 401) {
            this.loginManager.clearSession();
        }
        this.listener.onFailure();
    }
}
