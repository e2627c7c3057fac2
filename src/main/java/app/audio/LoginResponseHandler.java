/*
 * Saves the user object from a successful reply through LoginManager.saveUserInfo, replacing the
 * stored session; an error is only logged and leaves any stored session unchanged.
 */
package app.audio;

import android.util.Log;

import org.json.JSONObject;

/**
 * Reply of /user/randomRegister: the new anonymous user becomes the logged-in one.
 */
public final class LoginResponseHandler implements ApiClient.ApiCallback {
    public final LoginManager loginManager;

    public LoginResponseHandler(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public final void onSuccess(JSONObject data, String msg) {
        this.loginManager.saveUserInfo(data);
    }

    @Override
    public final void onError(int code, String msg) {
        Log.e("XTAG", "Random register request failed: " + msg);
    }
}
