/*
 * Builds the Mine tab from a toolbar, a bind-phone button and a RecyclerView of DeferredRunnable
 * menu entries, each pairing a click action with a label. A logout entry is kept at the end of the
 * list only while LoginManager reports a session: updateLogoutItem adds or removes it, and callers
 * then call adapter.refresh(). On each resume the fragment posts a status refresh to the server,
 * and both its success and its failure re-check the logout entry; the bind-phone button is
 * re-checked at the same time. onCreateView must run before the other methods, because it creates
 * the list, adapter, button and logout entry they use.
 */
package app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.rentafen.xzimu.R;

import java.util.ArrayList;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import app.model.DeferredRunnable;
import app.ui.BindPhoneDialog;
import app.ui.PhoneLoginDialog;
import app.video.list.MineAdapter;

public class MineFragment extends Fragment implements View.OnClickListener
{
    public static final int DEFAULT_POSITION = 0;
    public ArrayList menuItems;
    public Button bindPhoneButton;
    public MineAdapter adapter;
    public DeferredRunnable logoutItem;
    public RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();

        refreshUserStatus();
        updateBindPhoneButton();
    }

    // 动态更新机制

    public void updateLogoutItem() {
        // Only the last element is compared, so the logout entry sits at most once and only at the
        // end, and a repeat call in the same state changes nothing. The list must not be empty,
        // and the six entries from onCreateView ensure this because only the logout entry is ever
        // removed.
        DeferredRunnable lastItem = (DeferredRunnable) menuItems.get(menuItems.size() - 1);
        if (LoginManager.getInstance().isLoggedIn()) {
            if (lastItem != logoutItem)
                menuItems.add(logoutItem);
        } else {
            if (lastItem == logoutItem)
                menuItems.remove(menuItems.size() - 1);
        }
    }

    public void updateBindPhoneButton() {
        LoginManager lm = LoginManager.getInstance();
        // The button shows only for a logged-in user with no phone on record. A logged-in user
        // with a null or empty phone gives VISIBLE, and a logged-out user gives GONE whatever the
        // phone.
        bindPhoneButton.setVisibility(lm.isLoggedIn() && StringUtils.isNullOrEmpty(lm.getPhone()) ? View.VISIBLE : View.GONE);
    }

    public void refreshUserStatus() {
        LoginManager loginManager = LoginManager.getInstance();
        FragmentActivity activity = getActivity();
        // Both outcomes do the same work, so the logout entry and the list follow whatever login
        // state LoginManager holds once the handler has run.
        LoginManager.LoginListener listener = new LoginManager.LoginListener() {
            @Override
            public void onSuccess() {
                updateLogoutItem();
                adapter.refresh();
            }

            @Override
            public void onFailure() {
                updateLogoutItem();
                adapter.refresh();
            }
        };
        // A detached fragment has no activity, so no request is sent and the menu stays as it is.
        if (activity != null) {
            ApiClient.postRequest(activity, "/user/updateStatus", null, new AuthResponseHandler(loginManager, listener));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == bindPhoneButton) {
            // Confirming a binding re-runs the status refresh and re-checks the button, so the
            // button hides once a phone is set. Cancelling leaves everything as it is.
            BindPhoneDialog dialog = new BindPhoneDialog(getActivity(), new BindPhoneDialog.Listener() {
                @Override
                public void onConfirm() {
                    refreshUserStatus();
                    updateBindPhoneButton();
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        bindPhoneButton = view.findViewById(R.id.setting_bind_phone);
        bindPhoneButton.setOnClickListener(this);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tab_mine));

        String logoutText = getString(R.string.mine_logout);
        // The logout entry is built once and kept in a field, because updateLogoutItem finds it in
        // the list by reference (==), not by equality.
        logoutItem = new DeferredRunnable(0, () -> {
            new AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage(getString(R.string.mine_logout_dialog))
                    .setPositiveButton(getString(R.string.mine_confirm_logout), new LogoutClickListener(this))
                    .setNegativeButton(getString(R.string.mine_cancel), null)
                    .show();
        }, logoutText);

        // Entries are added in display order. The logout entry, when present, follows them at the
        // end.
        menuItems = new ArrayList();
        menuItems.add(new DeferredRunnable(2, () -> {
            new LinkMenuRunnable(this, 0).run();
        }, "NULL"));

        menuItems.add(new DeferredRunnable(1, () -> {
            new SettingsMenuRunnable(this, 1).run();
        }, getString(R.string.mine_settings)));
        menuItems.add(new DeferredRunnable(0, () -> {
            // ACTION_SENDTO with a mailto URI offers only apps that handle mail. The message is
            // addressed to the app's configured email and carries a preset subject.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.mine_app_email), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mine_mail_subject));
            startActivity(Intent.createChooser(emailIntent, getString(R.string.mine_mail_chooser)));
        }, getString(R.string.mine_contact_us)));
        menuItems.add(new DeferredRunnable(0, () -> {
            new SettingsMenuRunnable(this, 2).run();
        }, getString(R.string.mine_user_protocol)));
        menuItems.add(new DeferredRunnable(0, () -> {
            new LinkMenuRunnable(this, 2).run();
        }, getString(R.string.mine_privacy_policy)));
        menuItems.add(new DeferredRunnable(1, () -> {
            new SettingsMenuRunnable(this, 3).run();
        }, getString(R.string.mine_about_us)));

        // 初始化显示Logout按钮
        updateLogoutItem();

        // The adapter is created after the logout check, so a user who is already logged in sees
        // the logout entry on first display.
        adapter = new MineAdapter(getActivity(), menuItems);

        recyclerView.setAdapter(adapter);

        return view;
    }
}
