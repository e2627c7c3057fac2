/*
 * Handles the phone-login reply for PhoneLoginDialog. In both outcomes it enables the login button
 * again, which PhoneLoginSubmitListener disabled before sending. On success it closes the dialog,
 * stores the returned JSON through LoginManager and notifies the optional listener; on error it
 * toasts the message and leaves the dialog open.
 */
package app.ui;

import app.audio.ApiClient;
import app.audio.LoginManager;
import com.hjq.toast.Toaster;

import org.json.JSONObject;

public final class LoginCallback implements ApiClient.ApiCallback {
    public final PhoneLoginDialog dialog;
    public LoginCallback(PhoneLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onSuccess(JSONObject json, String msg) {
        PhoneLoginDialog phoneLoginDialog = this.dialog;
        phoneLoginDialog.loginButton.setEnabled(true);
        phoneLoginDialog.alertDialog.dismiss();
        LoginManager.getInstance().saveUserInfo(json);
        if (phoneLoginDialog.listener != null) { phoneLoginDialog.listener.onLoginSuccess(); }
    }

    @Override
    public final void onError(int statusCode, String errorMessage) {
        PhoneLoginDialog phoneLoginDialog = this.dialog;
        phoneLoginDialog.loginButton.setEnabled(true);
        Toaster.showShort(errorMessage);
    }
}
