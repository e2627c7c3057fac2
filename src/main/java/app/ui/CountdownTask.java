/*
 * Performs one step of a send-code countdown by setting the send button to the "send again"
 * string, formatted with value as the seconds left. kind decides whether target is cast to
 * BindPhoneDialog or PhoneLoginDialog, so a target of the other type throws ClassCastException.
 * Any other kind does nothing.
 */
package app.ui;

import android.view.View;

import com.rentafen.xzimu.R;

public final class CountdownTask implements Runnable {
  // 0: bind dialog countdown, 1: login dialog countdown
  public final int kind;
  public final Object target;
  public final int value;

  public CountdownTask(int value, int kind, Object target) {
    this.kind = kind;
    this.target = target;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        BindPhoneDialog bindDialog = (BindPhoneDialog) this.target;
        int second = this.value;
        bindDialog.sendCodeButton.setText(bindDialog.activity.getString(R.string.phone_login_send_code_again, second));
        break;

      case 1:
        PhoneLoginDialog phoneLoginDialog = (PhoneLoginDialog) this.target;
        int secondsLeft = this.value;
        phoneLoginDialog.sendCodeButton.setText(phoneLoginDialog.activity.getString(R.string.phone_login_send_code_again, secondsLeft));
        break;
    }
  }
}
