package com.rentafen.xzimu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WebviewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.audio.PrefsStore;
import app.ui2.NetworkVideoFragment;
import backend.StubBackend;

/** Issue 7: the network tab, its /video/url reply and the bilibili path with its audio download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkVideoTest {
    /** A local web server for the pages and media the tests serve, keyed by path and query; counts the requests. */
    static final class Server {
        final HttpServer http;
        final Map<String, Object[]> routes = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newFixedThreadPool(4));
            http.createContext("/", exchange -> {
                String key = exchange.getRequestURI().toString();
                hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
                Object[] route = routes.getOrDefault(key, new Object[]{404, "text/plain", new byte[0], 0L, null});
                byte[] body = (byte[]) route[2];
                long length = Math.max(body.length, (Long) route[3]);
                exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
                if (route[4] != null) {
                    exchange.getResponseHeaders().set("Location", (String) route[4]);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    exchange.sendResponseHeaders((Integer) route[0], length == 0 ? -1 : length);
                    out.write(body);
                    // a declared length past the body streams zeros until done or the client leaves
                    byte[] zeros = new byte[65536];
                    for (long left = length - body.length; left > 0; left -= zeros.length) {
                        out.write(zeros, 0, (int) Math.min(left, zeros.length));
                    }
                } catch (IOException gone) {
                    // the client closed the body after reading the headers
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void serve(String path, String type, byte[] body) {
            routes.put(path, new Object[]{200, type, body, 0L, null});
        }

        void serve(String path, String type, String body) {
            serve(path, type, body.getBytes(StandardCharsets.UTF_8));
        }

        /** Declares length bytes of the type and sends them (zeros). */
        void serveLarge(String path, String type, long length) {
            routes.put(path, new Object[]{200, type, new byte[0], length, null});
        }

        void redirect(String path, String location) {
            routes.put(path, new Object[]{302, "text/html", new byte[0], 0L, location});
        }

        void fail(String path) {
            routes.put(path, new Object[]{404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8), 0L, null});
        }

        int hits(String path) {
            AtomicInteger count = hits.get(path);
            return count == null ? 0 : count.get();
        }

        void stop() {
            http.stop(0);
        }
    }

    private static final String BV = "BV1xx411c7mD";
    private final Context app = RuntimeEnvironment.getApplication();
    private StubBackend backend;
    private Server web;

    @After
    public void stopServers() {
        if (backend != null) {
            backend.stop();
        }
        if (web != null) {
            web.stop();
        }
    }

    /** Starts the main screen (past the welcome screen, no automatic registration) on its network tab. */
    private NetworkVideoFragment openNetworkTab() {
        PrefsStore prefs = new PrefsStore(app);
        prefs.putBoolean("SP_isFirstTime", false);
        prefs.putBoolean("SP_randomRegisterBefore", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.idleUntil(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NetworkVideoFragment) {
                return (NetworkVideoFragment) fragment;
            }
        }
        throw new AssertionError("no network tab");
    }

    private static Intent submit(NetworkVideoFragment tab, String text) {
        tab.urlInput.setText(text);
        tab.submitButton.performClick();
        TestSupport.idleUntil(() -> Shadows.shadowOf(tab.requireActivity()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(tab.requireActivity()).getNextStartedActivity();
    }

    private static void submitExpectingToast(NetworkVideoFragment tab, String text, String toast) {
        tab.urlInput.setText(text);
        tab.submitButton.performClick();
        TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        assertTrue(tab.submitButton.isEnabled());
        assertEquals(View.GONE, tab.progressBar.getVisibility());
        assertNull(Shadows.shadowOf(tab.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void pastedShareTextPlaysTheDirectUrl() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        NetworkVideoFragment tab = openNetworkTab();
        String link = "http://127.0.0.1:9/share/a1";
        backend.videoUrls.put(link, "http://127.0.0.1:9/media/a1.mp4");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "看看这个视频 " + link + " 复制打开"));

        tab.pasteButton.performClick();
        assertEquals("看看这个视频 " + link + " 复制打开", tab.urlInput.getText().toString());
        tab.clearButton.performClick();
        assertEquals("", tab.urlInput.getText().toString());
        tab.pasteButton.performClick();

        tab.submitButton.performClick();
        assertEquals(View.VISIBLE, tab.progressBar.getVisibility());
        assertFalse(tab.submitButton.isEnabled());
        TestSupport.idleUntil(() -> Shadows.shadowOf(tab.requireActivity()).peekNextStartedActivity() != null);
        Intent play = Shadows.shadowOf(tab.requireActivity()).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/media/a1.mp4", play.getStringExtra("video_uri"));
        assertEquals("", play.getStringExtra("video_name"));
        assertTrue(play.getBooleanExtra("network_video", false));
        assertTrue(tab.submitButton.isEnabled());
        assertEquals(View.GONE, tab.progressBar.getVisibility());
    }

    @Test
    public void submitNeedsLoginAndALinkAndFallsBackToTheBrowserOrShowsTheError() throws Exception {
        backend = TestSupport.startBackend();
        NetworkVideoFragment tab = openNetworkTab();
        tab.urlInput.setText("https://b23.tv/x");
        tab.submitButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.phone_login_number));
        dialog.dismiss();

        TestSupport.login();
        submitExpectingToast(tab, "没有链接的分享文字 ftp://x", app.getString(R.string.url_not_found));

        // no direct address known: the link itself opens in the browser
        Intent browser = submit(tab, "打开 http://127.0.0.1:9/page/unknown 看看");
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/page/unknown", browser.getStringExtra("url"));

        // a backend error: its message is shown and submit comes back
        web = new Server();
        web.serve("/video/url", "application/json", "{\"code\":500,\"msg\":\"解析失败\",\"data\":null}");
        System.setProperty("xzimu.api.base", web.url(""));
        submitExpectingToast(tab, "http://127.0.0.1:9/share/b", "解析失败");
    }

    /** Serves a bilibili share link that redirects to the video page of part 2, and the API that resolves it. */
    private String serveBilibili(byte[] audio) throws IOException {
        web = new Server();
        System.setProperty("xzimu.bili.api", web.url(""));
        web.redirect("/s/abc", web.url("/video/" + BV + "/?p=2"));
        web.serve("/video/" + BV + "/?p=2", "text/html", "<html><title>video</title></html>");
        web.serve("/x/web-interface/view?bvid=" + BV, "application/json",
                "{\"code\":0,\"data\":{\"pages\":[{\"cid\":111},{\"cid\":222}]}}");
        web.serve("/x/player/playurl?bvid=" + BV + "&cid=222&fnval=16", "application/json",
                "{\"code\":0,\"data\":{\"dash\":{\"video\":[{\"baseUrl\":\"" + web.url("/v.m4s") + "\"}],"
                        + "\"audio\":[{\"baseUrl\":\"" + web.url("/a.m4s") + "\"}]}}}");
        web.serve("/a.m4s", "audio/mp4", audio);
        String link = web.url("/s/abc");
        backend.videoUrls.put(link, web.url("/upos-sz.bilivideo.com/v.m4s"));
        return link;
    }

    private static byte[] audioBytes() {
        byte[] audio = new byte[50000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        return audio;
    }

    @Test
    public void bilibiliLinkDownloadsTheAudioAndPlaysTheVideoWithIt() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        byte[] audio = audioBytes();
        String link = serveBilibili(audio);
        NetworkVideoFragment tab = openNetworkTab();

        Intent play = submit(tab, "【视频】 " + link);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(web.url("/v.m4s"), play.getStringExtra("video_uri"));
        assertTrue(play.getBooleanExtra("network_video", false));
        File audioFile = new File(new File(app.getCacheDir(), "audios"), BV + "_222.m4a");
        assertEquals(audioFile.getPath(), play.getStringExtra("audio_path"));
        assertArrayEquals(audio, Files.readAllBytes(audioFile.toPath()));
        assertEquals(View.GONE, tab.progressBar.getVisibility());
    }

    @Test
    public void bilibiliAudioIsReusedWhenCachedAndProgressiveVideoPlaysAlone() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        byte[] audio = audioBytes();
        String link = serveBilibili(audio);
        NetworkVideoFragment tab = openNetworkTab();
        File audioFile = new File(new File(app.getCacheDir(), "audios"), BV + "_222.m4a");
        audioFile.getParentFile().mkdirs();

        Files.write(audioFile.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        assertEquals(audioFile.getPath(), submit(tab, link).getStringExtra("audio_path"));
        assertEquals("cached", new String(Files.readAllBytes(audioFile.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, web.hits("/a.m4s"));

        Files.write(audioFile.toPath(), new byte[0]);
        assertEquals(audioFile.getPath(), submit(tab, link).getStringExtra("audio_path"));
        assertArrayEquals(audio, Files.readAllBytes(audioFile.toPath()));

        web.serve("/x/player/playurl?bvid=" + BV + "&cid=222&fnval=16", "application/json",
                "{\"code\":0,\"data\":{\"durl\":[{\"url\":\"" + web.url("/whole.mp4") + "\"}]}}");
        Intent play = submit(tab, link);
        assertEquals(web.url("/whole.mp4"), play.getStringExtra("video_uri"));
        assertNull(play.getStringExtra("audio_path"));
    }

    @Test
    public void bilibiliFailuresShowTheirMessage() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        String link = serveBilibili(audioBytes());
        NetworkVideoFragment tab = openNetworkTab();

        web.fail("/a.m4s");
        submitExpectingToast(tab, link, "Failed to download audio: 404");

        web.serve("/x/web-interface/view?bvid=" + BV, "application/json", "{\"code\":-404,\"message\":\"啥都木有\"}");
        submitExpectingToast(tab, link, "啥都木有");

        // a page without a video id: the generic failure text
        web.serve("/s/plain", "text/html", "<html></html>");
        backend.videoUrls.put(web.url("/s/plain"), web.url("/bilivideo/v.m4s"));
        submitExpectingToast(tab, web.url("/s/plain"), app.getString(R.string.failed_to_get_video_url));
    }
}
