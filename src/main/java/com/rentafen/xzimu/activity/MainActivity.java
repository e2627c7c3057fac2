/*
 * Main screen of the app. On first launch it hands off to the welcome screen and stops. Otherwise
 * it builds three tabs with custom icon-and-text views, starts crash reporting if an app id is
 * stored, requests the app config and schedules startup tasks on the main looper. It also clears
 * cached media folders each time it is created. Four main-looper handlers carry the timed tasks,
 * and the resume handler posts one more task on every resume.
 */
package com.rentafen.xzimu.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.R;
import com.google.android.material.tabs.TabLayout;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.HashMap;

import app.ui.callbacks.ConfigRequestCallback;
import app.ui.callbacks.MainStartupTask;
import app.ui.callbacks.PageChangeListener;
import app.ui.callbacks.StartupTask;

import app.fragment.MineFragment;
import app.fragment.NetworkVideoFragment;
import app.fragment.VideoListFragment;

import app.audio.ApiClient;
import app.audio.PrefsStore;

import app.video.list.TabPagerAdapter;

public class MainActivity extends AppCompatActivity {
    public PrefsStore prefs;
    /**
     * All four handlers run on the main looper. They are created only after the first-launch
     * check, so on that path they stay null.
     */
    public Handler startupHandler;
    public Handler delayedHandler;
    public Handler timerHandler;
    public Handler resumeHandler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化key-value数据库
        prefs = new PrefsStore(this);
        // The flag defaults to true, so a store that never set it counts as a first launch;
        // nothing here clears it.
        boolean isFirstTime = prefs.getBoolean("SP_isFirstTime", true);
        if (isFirstTime) {
            // Calling finish() inside onCreate makes the platform skip onStart and onResume, so
            // onResume never touches the null resumeHandler on this path.
            finish();
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            return;
        }

        startupHandler = new Handler(Looper.getMainLooper());
        delayedHandler = new Handler(Looper.getMainLooper());
        timerHandler = new Handler(Looper.getMainLooper());
        resumeHandler = new Handler(Looper.getMainLooper());

        String buglyAppid = prefs.getString("SP_buglyAppid", "");
        // Crash reporting starts only when a non-empty app id has been stored; with the default
        // empty string it is skipped.
        if (buglyAppid != null && !buglyAppid.isEmpty()) {
            CrashReport.initCrashReport(getApplicationContext(), buglyAppid, true);
        }

        // get view
        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // set tabLayout color
        int tabBackgroundColor = ContextCompat.getColor(this, R.color.white);
        tabLayout.setBackgroundColor(tabBackgroundColor);

        // set view pager
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order of the addFragment calls fixes the tab order: index 0 is local video, 1 is
        // network and 2 is mine. The loop below reads pageIds and titles by the same index.
        adapter.addFragment(R.drawable.icon_tab_play_selector, new VideoListFragment(), getString(R.string.tab_local_video));
        adapter.addFragment(R.drawable.icon_tab_browser_selector, new NetworkVideoFragment(), getString(R.string.tab_network));
        adapter.addFragment(R.drawable.icon_tab_settings_selector, new MineFragment(), getString(R.string.tab_mine));
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        var callback = new PageChangeListener(adapter);
        viewPager.addOnPageChangeListener(callback);

        // set tabLayout with icon and text
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // get tab view
                var tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_item, null);

                ImageView icon = tabView.findViewById(R.id.tab_icon);
                TextView text = tabView.findViewById(R.id.tab_text);

                Integer pageIconId = adapter.pageIds.get(i);

                Drawable tabIcon = ContextCompat.getDrawable(this, pageIconId);

                icon.setImageDrawable(tabIcon);
                text.setText(adapter.titles.get(i));
                tab.setCustomView(tabView);
            }
        }

        // The config request and the timed tasks start only once the tabs exist. StartupTask 0
        // runs at 100 ms, then MainStartupTask 0 and StartupTask 1 both run at 1000 ms, queued on
        // the same looper in that order.
        ApiClient.postRequestLite(this, "/apps/config", new HashMap<>(), new ConfigRequestCallback(this));
        startupHandler.postDelayed(new StartupTask(this, 0), 100);
        timerHandler.postDelayed(new MainStartupTask(this, 0), 1000);
        delayedHandler.postDelayed(new StartupTask(this, 1), 1000);

        // delete cached NOT used audios videos files
        var dir = this.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            deleteMediaFiles(dir);
        }
    }


    /**
     * Walks the tree depth first and deletes any entry whose absolute path contains audios or
     * videos. Children are handled before their parent: for cache/videos/a.mp4 the file goes
     * first, then cache/videos, which File.delete only removes once it is empty. Because the whole
     * path is matched, everything under a matching folder is removed. Failed deletes are ignored.
     */
    public static void deleteMediaFiles(final File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error or when access is denied, and that folder is
            // then skipped.
            if (files == null) {
                return;
            }
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteMediaFiles(child);
                }
                String path = child.getAbsolutePath();
                if (path.contains("audios") || path.contains("videos")) {
                    child.delete();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // This is posted on every resume, including the first one right after onCreate, so
        // MainStartupTask 1 runs 500 ms after the screen becomes active.
        this.resumeHandler.postDelayed(new MainStartupTask(this, 1), 500);
    }
}
