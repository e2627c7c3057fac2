/*
 * Reacts to the send-code request. On success it keeps the send button disabled, schedules one
 * text update per second on it, and after 60 s hands the dialog to ActionRunnable with kind 9. On
 * failure it re-enables the button.
 */
package app.ui;

import android.os.Handler;

import com.hjq.toast.Toaster;

import app.audio.ApiClient;

import org.json.JSONObject;

public final class SendCodeCallback implements ApiClient.ApiCallback {
  public final BindPhoneDialog holder;

  public SendCodeCallback(BindPhoneDialog holder) {
    this.holder = holder;
  }

  @Override
  public final void onSuccess(JSONObject data, String nextPage) {
    BindPhoneDialog bindDialog = this.holder;
    bindDialog.sendCodeButton.setEnabled(false);
    new Handler().postDelayed(new app.tasks.ActionRunnable(9, bindDialog), 60000L);
    // update the button text once per second for the 60 second countdown
    for (int i = 60; i > 0; i--) {
      // i = 60 is posted at 0 ms and i = 1 at 59000 ms, so the text counts down from 60 to 1.
      bindDialog.sendCodeButton.postDelayed(new CountdownTask(i, 0, bindDialog), (60 - i) * 1000);
    }
  }

  @Override
  public final void onError(int statusCode, String message) {
    holder.sendCodeButton.setEnabled(true);
    Toaster.showShort(message);
  }
}
