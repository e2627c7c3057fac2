/*
 * Handles the reply to PhoneLoginDialog's send-code request: success locks the button for 60 s
 * with a per-second countdown, and failure unlocks it and toasts the error.
 */
package app.ui;

import android.os.Handler;

import app.audio.ApiClient;
import com.hjq.toast.Toaster;

import org.json.JSONObject;

public final class PhoneLoginSendCodeCallback implements ApiClient.ApiCallback {
    public final PhoneLoginDialog dialog;
    public PhoneLoginSendCodeCallback(PhoneLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onSuccess(JSONObject json, String msg) {
        PhoneLoginDialog phoneLoginDialog = this.dialog;
        phoneLoginDialog.sendCodeButton.setEnabled(false);
        new Handler().postDelayed(new app.tasks.ActionRunnable(10, phoneLoginDialog), 60000L);
        // 60秒倒计时，每秒更新一次按钮
        for (int i = 60; i > 0; i--) {
            // i = 60 runs at 0 ms and i = 1 at 59000 ms, just before ActionRunnable kind 10
            // re-enables the button at 60000 ms.
            phoneLoginDialog.sendCodeButton.postDelayed(new CountdownTask(i, 1, phoneLoginDialog), (60 - i) * 1000);
        }
    }

    @Override
    public final void onError(int code, String error) {
        PhoneLoginDialog phoneLoginDialog = this.dialog;
        phoneLoginDialog.sendCodeButton.setEnabled(true);
        Toaster.showShort(error);
    }
}
