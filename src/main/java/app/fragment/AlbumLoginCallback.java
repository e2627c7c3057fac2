package app.fragment;

import app.ui.PhoneLoginDialog;

/**
 * Login from the album entry opens nothing; the user taps again.
 */
public final class AlbumLoginCallback implements PhoneLoginDialog.PhoneLoginListener {
    @Override
    public final void onLoginSuccess() {
        // Nothing to do after login.
    }
}
