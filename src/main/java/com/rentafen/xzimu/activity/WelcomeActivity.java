/*
 * Puts a privacy page in front of the first launch. Agree stores SP_isFirstTime=false in
 * PrefsStore and opens MainActivity, and Exit just closes. Once the flag is false, both onCreate
 * and onResume go straight to MainActivity. Only on a first launch is the /apps/config request
 * sent, with a GuideConfigCallback bound to this activity.
 */
package com.rentafen.xzimu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.ApiClient;
import app.audio.PrefsStore;
import app.ui.callbacks.GuideConfigCallback;

import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;

import java.util.HashMap;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    public WebView privacyWebView;
    public Button agreeButton;
    public Button exitButton;
    public PrefsStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        prefs = new PrefsStore(this);

        privacyWebView = findViewById(R.id.privacy_webview);
        agreeButton = findViewById(R.id.agree_button);
        exitButton = findViewById(R.id.exit_button);

        agreeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // Agree starts disabled, so a tap cannot set the flag until the button is enabled.
        agreeButton.setEnabled(false);
        WebSettings webSettings = privacyWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        WebViewClient wvClient = new PrivacyWebViewClient();
        privacyWebView.setWebViewClient(wvClient);

        // 检查是否是第一次启动
        boolean isFirstTime = prefs.getBoolean("SP_isFirstTime", true);
        if (!isFirstTime) {
            // 如果不是第一次启动，直接跳转到主界面
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            // Sent with an empty parameter map, and only while the flag is still true.
            ApiClient.postRequestLite(this, "/apps/config", new HashMap<>(), new GuideConfigCallback(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查是否是第一次启动
        boolean isFirstTime = prefs.getBoolean("SP_isFirstTime", true);
        // Repeats the check so that if the flag became false while this screen was in the
        // background, returning to it forwards to MainActivity.
        if (!isFirstTime) {
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == agreeButton) {
            // The flag is written before MainActivity starts, so every later launch skips this
            // screen.
            prefs.putBoolean("SP_isFirstTime", false);
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (v == exitButton) {
            finish();
        }
    }

    public final class PrivacyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Uri urlUri = Uri.parse(url);
            // http(s) pages stay in the WebView unless the path ends in .apk. Those links and
            // every other scheme go to ACTION_VIEW and return true, and unlike the browser
            // activity this client never closes the screen.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (urlUri.getPath() == null || !urlUri.getPath().endsWith(".apk")) {
                    return false;
                } else {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Toaster.showShort("Cannot handle this URL");
                    }
                    return true;
                }
            } else {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toaster.showShort("Cannot handle this URL");
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
