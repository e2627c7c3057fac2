package app.fragment;

import app.audio.LoginManager;

/**
 * Ignores the result of the status update sent from onResume().
 */
public final class NoOpCallback implements LoginManager.LoginListener {
    @Override
    public final void onSuccess() {

    }

    @Override
    public final void onFailure() {

    }
}
