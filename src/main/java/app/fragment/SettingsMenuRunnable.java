package app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.SettingsActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

/**
 * Menu actions by mode: 0 confirms exit, 1 opens settings, 2 opens the protocol page, and any
 * other value opens the about page.
 */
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
                String mine_confirm_exit = fragment.getString(R.string.mine_confirm_exit);
                String mine_confirm_exit_message = fragment.getString(R.string.mine_confirm_exit_message);
                String mine_confirm_exit_positive = fragment.getString(R.string.mine_confirm_exit_positive);
                // The negative label is passed as a resource id, the others as resolved strings.
                // The builder accepts both forms.
                int mine_confirm_exit_negative = R.string.mine_confirm_exit_negative;
                LogoutClickListener listener = new LogoutClickListener(fragment);
                DialogInterface.OnClickListener listener2 = new DismissClickListener();
                // Uses the platform AlertDialog, not the appcompat builder used elsewhere.
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(mine_confirm_exit)
                        .setMessage(mine_confirm_exit_message)
                        .setPositiveButton(mine_confirm_exit_positive, listener)
                        .setNegativeButton(mine_confirm_exit_negative, listener2)
                        .show();
                break;
            case 1:
                Intent intent = new Intent(fragment.getActivity(), SettingsActivity.class);
                fragment.startActivity(intent);
                break;
            case 2:
                // Same "my_preferences" file that holds VideoListFragment's dialog counter.
                SharedPreferences sharedPreferences2 = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                // If the key is unset, an empty url is passed on unchecked.
                String protocolUrl = sharedPreferences2.getString("SP_protocolUrl", "");
                Intent intent3 = new Intent(fragment.getActivity(), WebviewActivity.class);
                intent3.putExtra("url", protocolUrl);
                fragment.startActivity(intent3);
                break;
            default:
                SharedPreferences sharedPreferences3 = fragment.getContext().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                String aboutUsUrl = sharedPreferences3.getString("SP_aboutUsUrl", "");
                Intent intent4 = new Intent(fragment.getActivity(), WebviewActivity.class);
                intent4.putExtra("url", aboutUsUrl);
                fragment.startActivity(intent4);
                break;
        }


    }
}
