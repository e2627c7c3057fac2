/*
 * Login listener that ignores both the success and the failure of a status refresh.
 */
package app.fragment;

import app.audio.LoginManager;

public final class NoOpUserStatusListener implements LoginManager.LoginListener {

    public void onSuccess() { }

    public void onFailure() { }

}
