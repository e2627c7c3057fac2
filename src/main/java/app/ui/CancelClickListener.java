/*
 * Handles the close button: it tells the listener, if there is one, about the cancel and then
 * dismisses the dialog created in show().
 */
package app.ui;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
  public final BindPhoneDialog holder;

  public CancelClickListener(BindPhoneDialog holder) {
    this.holder = holder;
  }

  @Override
  public final void onClick(View view) {
    BindPhoneDialog bindDialog = this.holder;
    if (bindDialog.listener != null) {
      bindDialog.listener.onCancel();
    }
    bindDialog.dialog.dismiss();
  }
}
