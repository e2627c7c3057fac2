/*
 * Runs one of four MineFragment menu actions, chosen by mode. Mode 0 asks the user to confirm
 * logout. Mode 1 opens SettingsActivity. Mode 2 shows the protocol page, and any other value shows
 * the about-us page, both in WebviewActivity using addresses read from the "my_preferences" file.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.SettingsActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

public final class SettingsMenuRunnable implements Runnable {

    public final int mode;


    public final MineFragment fragment;

    public SettingsMenuRunnable(MineFragment fragment, int mode) {

        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {

        switch (mode)
        {
            case 0:
                // The logout confirmation dialog is built from string resources. Its positive
                // button runs LogoutClickListener for this fragment, and its negative button only
                // dismisses the dialog.
                String mine_confirm_exit = fragment.getString(R.string.mine_confirm_exit);
                String mine_confirm_exit_message = fragment.getString(R.string.mine_confirm_exit_message);
                String mine_confirm_exit_positive = fragment.getString(R.string.mine_confirm_exit_positive);
                // The negative label is kept as a resource id, not a string. AlertDialog.Builder's
                // setNegativeButton overload that takes an int resolves the id itself.
                int mine_confirm_exit_negative = R.string.mine_confirm_exit_negative;
                LogoutClickListener listener = new LogoutClickListener(fragment);
                DialogInterface.OnClickListener cancelListener = new DismissClickListener();
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(mine_confirm_exit)
                        .setMessage(mine_confirm_exit_message)
                        .setPositiveButton(mine_confirm_exit_positive, listener)
                        .setNegativeButton(mine_confirm_exit_negative, cancelListener)
                        .show();
                break;
            case 1:
                Intent intent = new Intent(fragment.getActivity(), SettingsActivity.class);
                fragment.startActivity(intent);
                break;
            case 2:
                // The page address is read under "SP_protocolUrl" and passed to WebviewActivity as
                // the "url" extra, the key that WebviewActivity is opened with in the other menu
                // runnables too.
                SharedPreferences protocolPrefs = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                String protocolUrl = protocolPrefs.getString("SP_protocolUrl", "");
                Intent protocolIntent = new Intent(fragment.getActivity(), WebviewActivity.class);
                protocolIntent.putExtra("url", protocolUrl);
                fragment.startActivity(protocolIntent);
                break;
            // Modes 3 and above, and negative modes, all land here and open the page stored under
            // "SP_aboutUsUrl".
            default:
                SharedPreferences aboutPrefs = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                String aboutUsUrl = aboutPrefs.getString("SP_aboutUsUrl", "");
                Intent aboutIntent = new Intent(fragment.getActivity(), WebviewActivity.class);
                aboutIntent.putExtra("url", aboutUsUrl);
                fragment.startActivity(aboutIntent);
                break;
        }


    }
}
