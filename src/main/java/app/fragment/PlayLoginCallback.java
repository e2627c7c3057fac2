package app.fragment;

import app.ui.PhoneLoginDialog;

/**
 * Login from a video tap does not start playback; the user taps again.
 */
public final class PlayLoginCallback implements PhoneLoginDialog.PhoneLoginListener {
    @Override
    public final void onLoginSuccess() {
        // Nothing to do after login.
    }
}
