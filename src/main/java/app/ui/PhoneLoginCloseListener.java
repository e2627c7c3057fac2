/*
 * Close-icon handler for PhoneLoginDialog: it dismisses the login dialog without calling
 * onLoginSuccess, so the caller gets no success signal.
 */
package app.ui;

import android.view.View;

public final class PhoneLoginCloseListener implements View.OnClickListener {
    public final PhoneLoginDialog dialog;
    public PhoneLoginCloseListener(PhoneLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PhoneLoginDialog phoneLoginDialog = this.dialog;
        if (phoneLoginDialog.listener != null) {
            phoneLoginDialog.listener.getClass();
        }
        phoneLoginDialog.alertDialog.dismiss();
    }
}
