/*
 * Reply handler for a SettingsActivity request. On success it clears the LoginManager session,
 * hides the close-account button and toasts the server message; on failure it only shows the
 * message.
 */
package app.ui.callbacks;

import android.view.View;

import app.audio.ApiClient;
import app.audio.LoginManager;

import com.rentafen.xzimu.activity.SettingsActivity;
import com.hjq.toast.Toaster;

import org.json.JSONObject;

public final class SettingsRequestCallback implements ApiClient.ApiCallback {

    public final SettingsActivity activity;

    public SettingsRequestCallback(SettingsActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onSuccess(JSONObject responseBody, String msg) {
        LoginManager.getInstance().clearSession();

        this.activity.closeAccountButton.setVisibility(View.GONE);
        Toaster.showLong(msg);
    }


    @Override
    public final void onError(int errorCode, String msg) {
        Toaster.showLong(msg);
    }
}
