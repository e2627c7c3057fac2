/*
 * Handles the server's reply to a phone binding request from the bind dialog. On success it
 * re-enables submit, closes the dialog, stores the returned user data and tells the listener; on
 * failure it re-enables submit and shows the message.
 */
package app.ui;

import com.hjq.toast.Toaster;

import app.audio.ApiClient;
import app.audio.LoginManager;

import org.json.JSONObject;

public final class BindPhoneCallback implements ApiClient.ApiCallback {
  public final BindPhoneDialog holder;

  public BindPhoneCallback(BindPhoneDialog holder) {
    this.holder = holder;
  }

  @Override
  public final void onSuccess(JSONObject data, String nextPage) {
    BindPhoneDialog bindDialog = this.holder;
    bindDialog.submitButton.setEnabled(true);
    bindDialog.dialog.dismiss();
    LoginManager.getInstance().saveUserInfo(data);
    // The listener is optional; a null one just skips the confirmation.
    if (bindDialog.listener != null) {
      bindDialog.listener.onConfirm();
    }
  }

  @Override
  public final void onError(int statusCode, String message) {
    holder.submitButton.setEnabled(true);
    Toaster.showShort(message);
  }
}
