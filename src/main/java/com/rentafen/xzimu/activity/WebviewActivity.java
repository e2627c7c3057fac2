/*
 * Hosts a web page in a WebView and, while it loads, picks out video stream URLs from its network
 * traffic and shows them in a list that slides up from zero height. SniffWebViewClient sees each
 * resource request on a WebView worker thread and fetches it again through the shared OkHttp
 * client, using the page's cookie, user agent and referer. Any hits go to addSniffedUrl, which
 * posts to the main thread to drop duplicates and put new URLs at the top. Each page start clears
 * the list and starts a timer that moves the progress bar, and page finish stops that timer. APK
 * downloads and payment-app schemes are handed to the system, and an sdk wxpay link becomes a
 * WeChat pay request.
 */
package com.rentafen.xzimu.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.MediaUtils;
import app.audio.PlaylistParser;
import app.video.list.UrlAdapter;

import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A list height of 0 means the list is collapsed; addSniffedUrl and onPageStarted read the height
 * to decide whether to expand it.
 */
public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {
    public UrlAdapter adapter;

    @Override
    public void onClick(View v) {
        // Collapses by forcing the height to 0, not by hiding the view, which onCreate left
        // VISIBLE; the next new URL from addSniffedUrl expands it again.
        if(v == closeUrlList){
            ViewGroup.LayoutParams layoutParams = listLayout.getLayoutParams();
            layoutParams.height = 0;
            listLayout.setLayoutParams(layoutParams);
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Passed to UrlAdapter in onCreate as its listener, keeping a reference back to the activity.
     */
    public static final class UrlActionListener implements UrlAdapter.UrlListener {
        public final WebviewActivity activity;

        public UrlActionListener(WebviewActivity activity) {
            this.activity = activity;
        }
    }

    public ProgressBar progressBar;
    /**
     * Replaced on every page start after cancelling the old one, and cancelled on page finish and
     * in onDestroy, so at most one timer is live at a time.
     */
    public Timer progressTimer;
    // 常量用于更新进度条
    private static final int PROGRESS_UPDATE_INTERVAL = 100; // 更新间隔（毫秒）
    /**
     * One mebibyte (1048576 bytes): playlists up to this size are read, and direct media must be
     * larger than ten times it (10485760 bytes).
     */
    private static final long MB = 1048576L;
    public OkHttpClient httpClient = new OkHttpClient();
    public IWXAPI wxApi;
    /**
     * Used only to drop duplicate URLs, and every value is true; sniffedUrlList holds the same
     * URLs for display, newest first.
     */
    public HashMap<String, Boolean> sniffedUrlSet = new HashMap<>();
    public ArrayList<String> sniffedUrlList = new ArrayList<>();

    public final class SniffWebViewClient extends WebViewClient {
        /**
         * Used as a base height in pixels: in onPageStarted, a list taller than 0+50 px counts as
         * open.
         */
        public static final int DEFAULT_STATE = 0;
        public final WebviewActivity activity = WebviewActivity.this;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Uri urlUri = Uri.parse(url);
            String urlPath = urlUri.getPath();

            // Web links stay in the WebView (return false) unless the path ends in .apk; such a
            // link goes to any app that handles ACTION_VIEW and returns true without finish(), so
            // the page stays.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (urlPath == null || !urlPath.endsWith(".apk")) {
                    return false;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toaster.showShort("Cannot handle this URL");
                    }
                    return true;
                }
            } else {
                // A scheme containing wechat, weixin or alipay is opened in another app, and an
                // sdk* scheme with host wxpay becomes a pay request. Both cases fall through to
                // finish(), even when the launch or the JSON parse fails. Any other scheme is left
                // to the WebView.
                String scheme = urlUri.getScheme();
                if (scheme.contains("wechat") || scheme.contains("weixin") || scheme.contains("alipay")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toaster.showShort("Cannot handle this URL");
                    }
                } else if (scheme.startsWith("sdk") && urlUri.getHost().equals("wxpay")) {
                    // The data parameter must be a JSON object with all seven keys below;
                    // getString throws JSONException on any missing key, and then no request is
                    // sent.
                    String payData = urlUri.getQueryParameter("data");
                    try {
                        JSONObject payJson = new JSONObject(payData);
                        PayReq payRequest = new PayReq();
                        payRequest.appId = payJson.getString("appid");
                        payRequest.partnerId = payJson.getString("partnerid");
                        payRequest.prepayId = payJson.getString("prepayid");
                        payRequest.packageValue = payJson.getString("package");
                        payRequest.nonceStr = payJson.getString("noncestr");
                        payRequest.timeStamp = payJson.getString("timestamp");
                        payRequest.sign = payJson.getString("sign");
                        wxApi.sendReq(payRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
            // Reached only after another app or a pay request was tried, so the browser closes
            // behind it.
            finish();
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only watches: it always returns the default response, so the WebView still loads
            // each resource itself, while each http(s) URL is also fetched a second time here for
            // inspection.
            Uri urlUri = request.getUrl();
            if (urlUri.getScheme().equals("http") || urlUri.getScheme().equals("https")) {
                String urlString = urlUri.toString();
                String cookies = CookieManager.getInstance().getCookie(urlString);
                String userAgent = request.getRequestHeaders().get("User-Agent");
                String referer = request.getRequestHeaders().get("Referer");
                // Stores the user agent of the latest request in MediaUtils' static field,
                // overwriting the previous one.
                MediaUtils.userAgent = userAgent;
                // url后缀检测
                if (urlUri.getPath().endsWith("m3u8")) {
                    // Only the path is tested, so a query string does not block a match; for
                    // example /live/index.m3u8?t=1 goes to sniffM3u8.
                    sniffM3u8(urlString, cookies, userAgent, referer);
                } else {
                    Request.Builder builder = new Request.Builder();
                    builder.url(urlString);
                    // Null values are replaced by empty strings because OkHttp's header() requires
                    // a non-null value.
                    builder.header("Cookie", cookies == null ? "" : cookies);
                    builder.header("User-Agent", userAgent == null ? "" : userAgent);
                    builder.header("Referer", referer == null ? "" : referer);
                    Request req = builder.build();
                    httpClient.newCall(req).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // contentLength is -1 when unknown, and such a response fails the size
                            // test. For example, a 15728640-byte video/mp4 reply is above 10485760
                            // and is listed, while a 2 MB one is not.
                            long len = response.body().contentLength();
                            String contentType = response.headers().get("Content-Type");
                            if (contentType == null) contentType = "";
                            if (len > MB * 10 && (contentType.contains("video/") || contentType.contains("mpegurl"))) {
                                addSniffedUrl(urlString);
                            }
                            // The body is closed without being read, so the large media file is
                            // not downloaded.
                            response.body().close();
                        }
                    });
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Each new page starts with an empty list of found URLs.
            sniffedUrlList.clear();
            sniffedUrlSet.clear();
            adapter.notifyDataSetChanged();
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // If the list is open (taller than 50 px), the expand animation plays again
                    // from 0 to 250dp for the new page.
                    if(listLayout.getLayoutParams().height>DEFAULT_STATE+50){
                        expandLayout(listLayout, WebviewActivity.this);
                    }
                }
            });

            getSupportActionBar().setTitle("网页加载中...");
            progressBar.setProgress(0);

            // 启动定时器，模拟网页加载进度；上一页未结束的定时器先取消
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Adds one point every 100 ms, which is ten points per second, until
                    // onPageFinished cancels the timer.
                    progressBar.setProgress(progressBar.getProgress() + 1);
                }
            }, 0, PROGRESS_UPDATE_INTERVAL);
            maskView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getSupportActionBar().setTitle(view.getTitle());
            progressBar.setVisibility(View.INVISIBLE);
            // 取消定时器，停止模拟网页加载进度
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        }

        /**
         * Fetches a playlist with the page's headers. A master playlist is followed down one
         * variant, and only a media playlist is listed.
         */
        public void sniffM3u8(String url, String cookies, String userAgent, String referer) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("Cookie", cookies == null ? "" : cookies);
            builder.header("User-Agent", userAgent == null ? "" : userAgent);
            builder.header("Referer", referer == null ? "" : referer);
            Request req = builder.build();
            Log.e("XTAG", "m3u8 detected:" + url);
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    long len = response.body().contentLength();
                    // Bodies larger than 1 MB are skipped; an unknown length (-1) passes this test
                    // and the whole body is read.
                    if (len <= MB) {
                        String body = response.body().string().trim();
                        if (body.contains("#EXT-X-STREAM-INF")) { // 嵌套
                            try {
                                URI urlUri = new URI(url);
                                urlUri = urlUri.resolve(".");
                                Log.e("XTAG", body);//m3u8 content
                                List<PlaylistParser.StreamVariant> list = PlaylistParser.parseStreamVariants(body);
                                for (PlaylistParser.StreamVariant variant : list) {
                                    System.out.println(variant);
                                    URI nextUri = urlUri.resolve(variant.uri);
                                    String nextUrl = nextUri.toString(); // 使用解析后的 URI
                                    sniffM3u8(nextUrl, cookies, userAgent, referer); // 递归检测
                                    // Because of the break, only the first variant is followed.
                                    break;
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else if (body.contains("#EXTINF")) { // 记录
                            // The playlist is listed under its own URL, not under its segment
                            // URLs.
                            addSniffedUrl(url);
                        }
                    }
                    response.body().close();

                }
            });
        }
    }

    // 网络线程调用：列表只在主线程修改，与页面切换时的清空和适配器的读取不冲突
    public void addSniffedUrl(String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The duplicate check and the insert both happen inside the posted runnable, so a
                // URL reported by two threads is still listed only once.
                if (!sniffedUrlSet.containsKey(url)) {
                    sniffedUrlSet.put(url, true);
                    // Inserting at index 0 keeps the newest hit on top and matches
                    // notifyItemInserted(0).
                    sniffedUrlList.add(0, url);
                    adapter.notifyItemInserted(0);
                    // 列表收起时展开列表
                    if (listLayout.getLayoutParams().height == 0) {
                        expandLayout(listLayout, WebviewActivity.this);
                        // The mask is shown only when the list goes from collapsed to open.
                        maskView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // 列表布局高度从 0 展开到 250dp 的动画
    public static void expandLayout(RelativeLayout layout, WebviewActivity activity) {
        // Both ends are converted from dp to pixels; at density 3.0 this animates from 0 to 750 px
        // over 300 ms, with each value passed to a HeightAnimatorListener for the layout.
        ValueAnimator animator = ValueAnimator.ofInt(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                        activity.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                        activity.getResources().getDisplayMetrics()));
        animator.setDuration(300L);
        animator.addUpdateListener(new HeightAnimatorListener(layout));
        animator.start();
    }

    public WebView webView;
    public RecyclerView urlList;
    public RelativeLayout listLayout;
    public ImageButton closeUrlList;
    public View maskView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("网页加载中...");

        listLayout = findViewById(R.id.listLayout);
        urlList = findViewById(R.id.urlList);
        maskView = findViewById(R.id.mask);
        progressBar = findViewById(R.id.progressBar);
        closeUrlList = findViewById(R.id.close_url_list);
        closeUrlList.setOnClickListener(this);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        urlList.setLayoutManager(new LinearLayoutManager(WebviewActivity.this, RecyclerView.VERTICAL, false));
        // The adapter is built over sniffedUrlList, and each later insert or clear is followed by
        // a notify call.
        adapter = new UrlAdapter(sniffedUrlList, new UrlActionListener(this));
        urlList.setAdapter(adapter);

        listLayout.setVisibility(View.VISIBLE);



        webView = findViewById(R.id.webview);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The sniffing client is set before the first loadUrl, so the requests of the first page
        // are inspected too.
        webView.setWebViewClient(new SniffWebViewClient());
        webView.getSettings().setDomStorageEnabled(true); // 启用DOM存储（本地存储）
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        Intent intent = getIntent();
        // The start page comes from the "url" extra of the launching intent.
        String url = intent.getStringExtra("url");
        webView.loadUrl(url);

        // Back first steps through the WebView history and closes the activity only when there is
        // no history left.
        getOnBackPressedDispatcher().addCallback(WebviewActivity.this, new OnBackPressedCallback(true){
            @Override public void handleOnBackPressed(){
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so it no longer ticks the progress bar once the activity is
        // gone.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // 清理 WebView 资源
        if (webView != null) {
            // The WebView is emptied and destroyed, then set to null so the refresh handler's null
            // check holds.
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like Back: it goes back in page history, or closes the
        // activity when there is none.
        if (item.getItemId() == android.R.id.home) {
            // 处理 ActionBar 的返回按钮
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }

            return true;
        }else if (item.getItemId() == R.id.action_close) {
            // 处理关闭按钮的点击事件
            finish();
            return true;
        }else if (item.getItemId() == R.id.action_refresh) {
            // 重新加载页面
            if (webView != null) {
                webView.reload();
            }
            return true;
        }else if (item.getItemId() == R.id.action_share) {
            // 分享网页
            String pageUrl = webView.getUrl();
            // A share sheet opens only when the WebView reports a non-empty URL; otherwise a toast
            // is shown.
            if (pageUrl != null && !pageUrl.isEmpty()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享网页");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "我正在浏览这个网页，快来看看吧: " + pageUrl);
                startActivity(Intent.createChooser(shareIntent, "分享到"));
            } else {
                Toaster.showLong("当前没有可分享的内容");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
