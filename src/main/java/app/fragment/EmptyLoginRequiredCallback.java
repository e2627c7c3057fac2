/*
 * Login listener whose success callback does nothing, for callers needing no follow-up.
 */
package app.fragment;

import app.ui.PhoneLoginDialog;

public final class EmptyLoginRequiredCallback implements PhoneLoginDialog.PhoneLoginListener {
    @Override
    public void onLoginSuccess() {}
}
