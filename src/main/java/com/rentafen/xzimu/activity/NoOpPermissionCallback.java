/*
 * Login listener whose success callback does nothing, for callers that need no follow-up after a
 * login.
 */
package com.rentafen.xzimu.activity;

import app.ui.PhoneLoginDialog;

public final class NoOpPermissionCallback implements PhoneLoginDialog.PhoneLoginListener {
    @Override
    public final void onLoginSuccess() {
    }

}
