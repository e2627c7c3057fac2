/*
 * Bind-phone dialog listener for BuyVipActivity that sends both confirm and cancel to the same
 * onBindPhoneDialogClosed call, so the activity reacts the same way however the dialog closes.
 */
package app.ui.callbacks;

import app.ui.BindPhoneDialog;

import com.rentafen.xzimu.activity.BuyVipActivity;

public final class RefreshOnDismissListener implements BindPhoneDialog.Listener {

    public final BuyVipActivity activity;

    public RefreshOnDismissListener(BuyVipActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onConfirm() {
        activity.onBindPhoneDialogClosed();

    }

    @Override
    public final void onCancel() {
        activity.onBindPhoneDialogClosed();
    }
}
