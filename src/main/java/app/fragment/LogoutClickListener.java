/*
 * Confirms logout from the Mine screen by clearing the LoginManager session, then having
 * MineFragment drop its logout entry, re-check the bind-phone button and refresh the list. The
 * session is cleared first so that both updates read the logged-out state.
 */
package app.fragment;

import android.content.DialogInterface;

import app.audio.LoginManager;

public final class LogoutClickListener implements DialogInterface.OnClickListener
{
    public final MineFragment fragment;

    public LogoutClickListener(MineFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        LoginManager.getInstance().clearSession();
        fragment.updateLogoutItem();
        fragment.updateBindPhoneButton();
        fragment.adapter.refresh();
    }
}
