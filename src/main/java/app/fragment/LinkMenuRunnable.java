/*
 * Runs one of three actions for a MineFragment menu entry, chosen by mode. Mode 0 asks a
 * logged-out user to log in. Mode 1 opens the contact page and any other mode opens the policy
 * page, each in WebviewActivity.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.audio.LoginManager;
import app.ui.PhoneLoginDialog;

import com.rentafen.xzimu.activity.WebviewActivity;

public final class LinkMenuRunnable implements Runnable {

    public final int mode;


    public final MineFragment fragment;

    public LinkMenuRunnable(MineFragment fragment, int mode) {

        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {

        // Mode 0 does nothing when the user is already logged in. The dialog gets a
        // MineUpdateCallback for the same fragment, so that fragment is the one told about the
        // login.
        switch (mode)
        {
            case 0:
                LoginManager loginManager = LoginManager.getInstance();
                if (!loginManager.isLoggedIn()) {
                    // 用户未登录，显示登录对话框
                    PhoneLoginDialog loginDialog = new PhoneLoginDialog(fragment.getActivity(), new MineUpdateCallback(fragment));
                    loginDialog.show();
                }
                break;
            case 1:
                // The page address is read from the shared "my_preferences" file under
                // "SP_contactUsUrl" and passed to WebviewActivity as the "url" extra.
                SharedPreferences contactPrefs = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                String contactUsUrl = contactPrefs.getString("SP_contactUsUrl", "");
                Intent contactIntent = new Intent(fragment.getActivity(), WebviewActivity.class);
                contactIntent.putExtra("url", contactUsUrl);
                fragment.startActivity(contactIntent);
                break;
            // Every mode other than 0 and 1 lands here and shows the page stored under
            // "SP_policyUrl".
            default:
                SharedPreferences policyPrefs = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                String policyUrl = policyPrefs.getString("SP_policyUrl", "");
                Intent policyIntent = new Intent(fragment.getActivity(), WebviewActivity.class);
                policyIntent.putExtra("url", policyUrl);
                fragment.startActivity(policyIntent);
                break;
        }


    }
}
