/*
 * Settings screen with one toggle row for showing the secure folder and a button to close the
 * account. onCreate builds the row from PrefsStore, defaulting to true, and hands the adapter that
 * same store. onResume shows the button only when LoginManager reports a login. Pressing the
 * button opens a confirmation whose positive choice posts to /user/closeAccount with an empty map
 * and passes the reply to SettingsRequestCallback.
 */
package com.rentafen.xzimu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.video.list.SettingsAdapter;
import app.ui.callbacks.SettingsRequestCallback;
import app.model.SettingItem;
import app.audio.ApiClient;
import app.audio.LoginManager;
import app.audio.PrefsStore;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE = 0;
    public RecyclerView recyclerView;
    public PrefsStore preferences;
    public Button closeAccountButton;

    @Override
    public void onClick(View v) {
        // Only the close-account button is registered with this listener, and the identity check
        // means any other view reaching here does nothing.
        if (v == closeAccountButton) {
            // 弹窗确认
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.setting_confirm_close_title))
                    .setMessage(getString(R.string.setting_confirm_close_message))
                    .setPositiveButton(getString(R.string.setting_confirm_close_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The outer activity is captured explicitly because inside this
                            // anonymous listener "this" refers to the listener, not the activity.
                            SettingsActivity activity = SettingsActivity.this;
                            ApiClient.postRequestLite(activity, "/user/closeAccount", new HashMap<>(), new SettingsRequestCallback(activity));
                        }
                    })
                    .setNegativeButton(R.string.setting_confirm_close_negative, new DismissDialogListener())
                    .show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        this.setSupportActionBar((Toolbar)   this.findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.mine_settings));

        this.preferences = new PrefsStore(this);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view_settings);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArrayList settingsList = new ArrayList();
        String title = getString(R.string.display_secure_folder);

        // An unset key reads as true, so the secure folder row starts switched on until a value is
        // stored under this key.
        boolean value = this.preferences.getBoolean("SP_displaySecureFolder", true);

        settingsList.add(new SettingItem(title, "SP_displaySecureFolder", value));
        SettingsAdapter adapter = new SettingsAdapter(settingsList, this.preferences);
        this.recyclerView.setAdapter(adapter);

        // Looked up here, before onResume runs, because onResume reads this field to set the
        // button's visibility.
        this.closeAccountButton = (Button) findViewById(R.id.close_account);

        this.closeAccountButton.setOnClickListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-checked on every resume so a login or logout made on another screen shows up on
        // return.
        this.closeAccountButton.setVisibility(LoginManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow goes through the back dispatcher to match the system back action; other
        // items fall through to the superclass.
        if (itemId == android.R.id.home) {
            this.getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
