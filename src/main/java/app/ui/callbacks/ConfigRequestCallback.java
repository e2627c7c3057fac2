/*
 * Handles the reply to the main screen's config request. On success the response body goes to
 * MediaUtils.saveUrls together with the activity's prefs, and on failure the server's message is
 * shown as a long toast.
 */
package app.ui.callbacks;

import app.audio.ApiClient;
import app.audio.MediaUtils;

import com.rentafen.xzimu.activity.MainActivity;
import com.hjq.toast.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigRequestCallback implements ApiClient.ApiCallback {
    public final MainActivity activity;
    public ConfigRequestCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject responseBody, String msg) throws JSONException {
        MediaUtils.saveUrls(this.activity.prefs, responseBody);
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        Toaster.showLong(errorMessage);
    }
}
