/*
 * Drives WebviewActivity under Robolectric against the local test server from NetworkVideoTest,
 * feeding its WebViewClient callbacks by hand: page start and finish, link overrides and
 * intercepted resource requests. Each test gets a fresh server in startServer and opens the
 * browser through open, which loads the given URL. Sniffing tests intercept URLs through sniff,
 * which waits for the activity's OkHttp dispatcher to drain before checking sniffedUrlList and the
 * list panel. One test shells out to an ffmpeg binary to build a real HLS stream, and the last
 * test calls PlaylistParser directly without an activity.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.audio.MediaUtils;
import app.audio.PlaylistParser;
import app.video.list.UrlAdapter;

/** The browser (WebviewActivity) and its video sniffing. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final long MB = 1048576L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it, so routes and recorded hits never carry over
     * between tests.
     */
    private NetworkVideoTest.Server web;

    @Before
    public void startServer() throws Exception {
        web = new NetworkVideoTest.Server();
    }

    @After
    public void stopServer() {
        web.http.stop(0);
    }

    private WebviewActivity open(String url) {
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("url", url);
        // setup() runs the activity up to resumed, so the WebView has already been asked to load
        // the "url" extra when this returns.
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    /** A request as the WebView hands it to its client, with the headers the page sent. */
    private static WebResourceRequest request(String url) {
        // One mutable map backs every call to getRequestHeaders of the returned request.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 15) Mobile");
        headers.put("Referer", "http://127.0.0.1/page.html");
        // Reported as a sub-resource GET rather than a main-frame load, the way a page's media
        // requests reach shouldInterceptRequest.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static WebViewClient client(WebviewActivity activity) {
        // The client is read from the shadow each time, so this always returns whatever client the
        // activity last installed.
        return Shadows.shadowOf(activity.webView).getWebViewClient();
    }

    /** Intercepts the URLs one after another, each time until its sniffing requests and their list updates have finished. */
    private static void sniff(WebviewActivity activity, String... urls) {
        for (String url : urls) {
            client(activity).shouldInterceptRequest(activity.webView, request(url));
            // Interception starts asynchronous probes on the activity's OkHttp client; an empty
            // dispatcher, with nothing running or queued, means every probe for this URL has
            // answered.
            TestSupport.idleUntil(() -> activity.httpClient.dispatcher().runningCallsCount() == 0
                    && activity.httpClient.dispatcher().queuedCallsCount() == 0);
            // Replies post their list updates to the main thread, so the looper is drained before
            // the next URL is intercepted; this keeps the order of sniffedUrlList deterministic.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageLoadsWithProgressAndTitleAndBackWalksHistoryThenCloses() {
        String page = web.url("/page.html");
        WebviewActivity activity = open(page);
        ShadowWebView webView = Shadows.shadowOf(activity.webView);
        assertEquals(page, webView.getLastLoadedUrl());

        client(activity).onPageStarted(activity.webView, page, null);
        assertEquals("网页加载中...", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Progress is driven asynchronously after the page starts, so the test waits for it rather
        // than reading it straight away.
        TestSupport.idleUntil(() -> activity.progressBar.getProgress() > 0);
        // A WebView subclass with a fixed title stands in for the loaded page, so onPageFinished
        // has a title to copy into the action bar.
        WebView loaded = new WebView(activity) {
            @Override
            public String getTitle() {
                return "测试页面";
            }
        };
        client(activity).onPageFinished(loaded, page);
        assertEquals("测试页面", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // a followed link stays in the WebView and enters its history
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, request(web.url("/next.html"))));
        // Two history entries make the first back press step back to the page; the second, with no
        // history left, finishes the activity.
        webView.pushEntryToHistory(page);
        webView.pushEntryToHistory(web.url("/next.html"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(page, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuRefreshesSharesAndCloses() {
        String page = web.url("/page.html");
        WebviewActivity activity = open(page);

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh reloads the same WebView instead of starting a new load.
        assertEquals(1, Shadows.shadowOf(activity.webView).getReloadInvocations());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share is wrapped in a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("我正在浏览这个网页，快来看看吧: " + page, share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(activity.isFinishing());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkAndAppLinksGoToTheSystemAndWxpayGoesToWeChat() throws Exception {
        WebviewActivity activity = open(web.url("/page.html"));
        String apk = web.url("/download/app.apk");
        // Returning true means the WebView does not load the .apk link itself; it goes to the
        // system as ACTION_VIEW while the browser stays open.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request(apk)));
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        assertFalse(activity.isFinishing());

        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("weixin://dl/business/?t=abc")));
        assertEquals("weixin://dl/business/?t=abc", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        // Unlike the apk case, handing off the weixin: link also finishes the browser.
        assertTrue(activity.isFinishing());

        // the pay request goes through the real SDK, which finds no WeChat here: nothing is paid
        WebviewActivity payPage = open(web.url("/pay.html"));
        String pay = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"wx2024\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
        // The log is cleared so only the SDK messages for this pay request are checked.
        ShadowLog.clear();
        assertTrue(client(payPage).shouldOverrideUrlLoading(payPage.webView,
                request("sdk://wxpay?data=" + Uri.encode(pay))));
        List<String> sdkLog = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertTrue(sdkLog.contains("sendReq, req type = 5"));
        assertTrue(sdkLog.contains("pay fail, wxappPayEntryClassname is null"));
        assertTrue(payPage.isFinishing());
    }

    @Test
    public void masterPlaylistIsFollowedToItsFirstVariantListedWithAThumbnailAndPlayed() throws Exception {
        File hls = new File(app.getFilesDir(), "hls");
        hls.mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "2", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", new File(hls, "index.m3u8").getPath())
                .inheritIO().start();
        // The ffmpeg binary must be on the PATH; it writes two seconds of 160x120 test video as an
        // HLS playlist with one-second segments, and -hls_list_size 0 keeps every segment in the
        // playlist.
        assertEquals(0, ffmpeg.waitFor());
        for (File file : hls.listFiles()) {
            // The playlist and segments are served under /hls/v/, away from the master, so the
            // variant can only be reached by resolving its relative URI.
            web.serve("/hls/v/" + file.getName(), 200, file.getName().endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl",
                    Files.readAllBytes(file.toPath()), 0);
        }
        // The master's first variant, ../v/index.m3u8, resolves against /hls/m/ to
        // /hls/v/index.m3u8; the second variant, hd/index.m3u8, is never served.
        web.serve("/hls/m/master.m3u8?token=1", "application/vnd.apple.mpegurl", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x120\n../v/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhd/index.m3u8\n");
        WebviewActivity activity = open(web.url("/page.html"));

        sniff(activity, web.url("/hls/m/master.m3u8?token=1"));
        String variant = web.url("/hls/v/index.m3u8");
        assertEquals(Arrays.asList(variant), activity.sniffedUrlList);
        // Only the first variant is followed: the server never saw a request for the second.
        assertFalse(web.hits.containsKey("/hls/m/hd/index.m3u8"));

        // the list panel opens over a mask, and the row gets its ffmpeg thumbnail
        TestSupport.idleUntil(() -> activity.urlList.getChildCount() == 1);
        assertTrue(activity.listLayout.getHeight() > 0);
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        UrlAdapter.UrlViewHolder row = (UrlAdapter.UrlViewHolder) activity.urlList.findViewHolderForAdapterPosition(0);
        TestSupport.idleUntil(() -> ((BitmapDrawable) row.thumbnail.getDrawable()).getBitmap() != null);
        // The thumbnail is cached under cacheDir/thumbnails, named after the MD5 of the variant
        // URL.
        assertTrue(new File(new File(app.getCacheDir(), "thumbnails"), "thumb_" + MediaUtils.md5(variant) + ".jpg").length() > 0);

        row.playButton.performClick();
        Intent play = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(variant, play.getStringExtra("video_uri"));
        assertTrue(play.getBooleanExtra("network_video", false));

        activity.closeUrlList.performClick();
        // Closing the panel collapses it to height 0 and hides the mask.
        assertEquals(0, activity.listLayout.getLayoutParams().height);
        assertEquals(View.GONE, activity.maskView.getVisibility());
    }

    @Test
    public void onlyLargeVideosAndMediaPlaylistsAreListedOnceNewestFirst() {
        // A media playlist with one EXTINF segment qualifies; empty.m3u8 has no segments and is
        // left out.
        web.serve("/live/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n");
        web.serve("/empty.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n");
        // A 1024-byte MP4 is left out; big.html is declared as 11 MB (11534336 bytes) but is
        // served as text/html and is also left out.
        web.serve("/small.mp4", 200, "video/mp4", new byte[1024], 0);
        web.serve("/big.html", 200, "text/html", new byte[0], 11 * MB);
        web.serve("/big.mp4", 200, "video/mp4", new byte[0], 11 * MB);
        // Listed even though its path has no .m3u8 suffix and its body is empty.
        web.serve("/stream?id=7", 200, "application/vnd.apple.mpegurl", new byte[0], 11 * MB);
        WebviewActivity activity = open(web.url("/page.html"));

        sniff(activity, web.url("/live/index.m3u8"), web.url("/live/index.m3u8"), web.url("/empty.m3u8"),
                web.url("/small.mp4"), web.url("/big.html"));
        // Of the five URLs only the live playlist is listed, and once even though it was
        // intercepted twice.
        assertEquals(Arrays.asList(web.url("/live/index.m3u8")), activity.sniffedUrlList);
        sniff(activity, web.url("/big.mp4"), web.url("/stream?id=7"), web.url("/live/index.m3u8"));
        // Newest first: stream and big.mp4 go in ahead of the live playlist, and re-sniffing the
        // live playlist neither duplicates it nor moves it to the front.
        assertEquals(Arrays.asList(web.url("/stream?id=7"), web.url("/big.mp4"), web.url("/live/index.m3u8")),
                activity.sniffedUrlList);
        TestSupport.idleUntil(() -> activity.urlList.getChildCount() == 3);

        // a new page starts a new list
        client(activity).onPageStarted(activity.webView, web.url("/other.html"), null);
        TestSupport.idleUntil(() -> activity.urlList.getChildCount() == 0);
        sniff(activity, web.url("/big.mp4"));
        client(activity).onPageFinished(activity.webView, web.url("/other.html"));
        assertEquals(Arrays.asList(web.url("/big.mp4")), activity.sniffedUrlList);
        TestSupport.idleUntil(() -> activity.urlList.getChildCount() == 1);
    }

    @Test
    public void variantsAreReadWithTheirAttributesAndRelativeUris() {
        // Lines are separated by CRLF; the blank line and the "# low" comment between a tag and
        // its URI are skipped.
        List<PlaylistParser.StreamVariant> variants = PlaylistParser.parseStreamVariants("#EXTM3U\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\r\n\r\n# low\r\nlow/index.m3u8?t=1\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\r\n../hd/index.m3u8\r\nstray.m3u8\r\n");
        // stray.m3u8 has no #EXT-X-STREAM-INF before it, so it is not counted and only two
        // variants come back.
        assertEquals(2, variants.size());
        assertEquals("BANDWIDTH=800000,RESOLUTION=640x360", variants.get(0).attributes);
        assertEquals("low/index.m3u8?t=1", variants.get(0).uri);
        assertEquals("BANDWIDTH=2000000", variants.get(1).attributes);
        assertEquals("../hd/index.m3u8", variants.get(1).uri);
    }
}
