/*
 * Exercises the network tab end to end under Robolectric: each test starts the stub backend,
 * usually logs in, opens the main screen on its second page, types or pastes text, presses submit
 * and reads the Intent the tab starts. A local HttpServer (Server) answers the pages, redirects,
 * JSON APIs and media the tab fetches, and system properties point the app's API bases at it. A
 * submission ends in one of three ways. It starts PlayActivity with the resolved address, adding a
 * cached audio file on the bilibili path; it starts WebviewActivity with the link; or it shows a
 * toast and brings submit back. The @After hook calls backend.stop() without a null check, so
 * every test assigns backend before anything else.
 */
package com.rentafen.xzimu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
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
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import app.audio.PrefsStore;
import app.fragment.NetworkVideoFragment;
import backend.StubBackend;

/** The network tab, the /video/url reply for links it serves and the bilibili path with its audio download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkVideoTest {
    /** A local web server for the tests' pages and media, by path and query; counts the requests. */
    static final class Server {
        /**
         * The key is the request URI exactly as the client sent it, path plus query, so a route
         * with "?p=2" matches only that query. The value array is read by position and cast in the
         * handler: Integer status, String type, byte[] body, Long length.
         */
        final Map<String, Object[]> routes = new ConcurrentHashMap<>(); // status, type (302: location), body, length
        /**
         * Counted before the route lookup, so requests for unregistered paths are counted too. It
         * is a concurrent map because handlers write it on pool threads while the test thread
         * reads it.
         */
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, and url() reads the chosen port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Handlers run on four pool threads, so a request that the app makes while another is
            // still open is not queued behind it.
            http.setExecutor(Executors.newFixedThreadPool(4));
            http.createContext("/", exchange -> {
                String key = exchange.getRequestURI().toString();
                hits.merge(key, 1, Integer::sum);
                // An unregistered key gets a 404 with an empty body and a Content-Type header,
                // never a Location.
                Object[] route = routes.getOrDefault(key, new Object[]{404, "text/plain", new byte[0], 0L});
                byte[] body = (byte[]) route[2];
                // The sent length is the larger of the body size and the requested length. For
                // example, a 50000-byte body with length 0 sends 50000, and an empty body with
                // length 0 sends 0, which becomes -1 below, meaning no body.
                long length = Math.max(body.length, (Long) route[3]);
                // For a 302 the type slot holds the redirect target and goes out as Location, so
                // the client follows it to another route.
                exchange.getResponseHeaders().set((Integer) route[0] == 302 ? "Location" : "Content-Type", (String) route[1]);
                try (OutputStream out = exchange.getResponseBody()) {
                    exchange.sendResponseHeaders((Integer) route[0], length == 0 ? -1 : length);
                    out.write(body);
                    // The gap between the body and the declared length is filled with zeros in 64
                    // KiB pieces. For example, a 10-byte body declared as 100000 leaves 99990,
                    // written as 65536 then 34454.
                    for (long left = length - body.length; left > 0; left -= 65536) { // zeros up to the length
                        out.write(new byte[(int) Math.min(left, 65536)]);
                    }
                } catch (IOException clientLeft) {
                    // the client read the headers only
                }
            });
            http.start();
        }

        /**
         * url("") yields the base address with no trailing slash, which is what the API-base
         * properties are set to.
         */
        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void serve(String path, int status, String type, byte[] body, long length) {
            routes.put(path, new Object[]{status, type, body, length});
        }

        /**
         * Status 200 with length 0, so the response length is exactly the UTF-8 body size.
         */
        void serve(String path, String type, String body) {
            serve(path, 200, type, body.getBytes(UTF_8), 0);
        }
    }

    /**
     * Every bilibili route below is built from this id and cid 222, and PLAYURL must equal the
     * request the app sends, parameter order included, or the lookup falls through to 404.
     */
    private static final String BV = "BV1xx411c7mD";
    private static final String PLAYURL = "/x/player/playurl?bvid=" + BV + "&cid=222&fnval=16";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tab caches audio under cache/audios as <id>_<cid>.m4a, and the tests compare the
     * audio_path extra with this path.
     */
    private final File audioFile = new File(new File(app.getCacheDir(), "audios"), BV + "_222.m4a");
    /**
     * Filled from a Random seeded with 7 in bilibili(), so the served audio and the expected file
     * bytes are the same known content.
     */
    private final byte[] audio = new byte[50000];
    private StubBackend backend;
    private Server web;

    @After
    public void stopServers() {
        // The backend is always stopped, and the web server only when the test created one.
        backend.stop();
        if (web != null) {
            web.http.stop(0);
        }
    }

    /** Starts the main screen (past the welcome screen, no automatic registration) on its network tab. */
    private NetworkVideoFragment openNetworkTab() {
        PrefsStore prefs = new PrefsStore(app);
        // Marking the welcome screen as seen and random registration as done keeps MainActivity
        // from leaving the main screen during setup.
        prefs.putBoolean("SP_isFirstTime", false);
        prefs.putBoolean("SP_randomRegisterBefore", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Fragments attach after the looper runs, so the search below waits until the manager
        // lists at least one.
        TestSupport.idleUntil(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NetworkVideoFragment) {
                return (NetworkVideoFragment) fragment;
            }
        }
        throw new AssertionError("no network tab");
    }

    /**
     * Fills the input, clicks submit and returns the Intent of the activity the tab then starts.
     */
    private static Intent submit(NetworkVideoFragment tab, String text) {
        tab.urlInput.setText(text);
        tab.submitButton.performClick();
        return started(tab);
    }

    private static Intent started(NetworkVideoFragment tab) {
        // peek leaves the started Intent in place while waiting; get then consumes it, so the next
        // call only sees activities started later.
        TestSupport.idleUntil(() -> Shadows.shadowOf(tab.requireActivity()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(tab.requireActivity()).getNextStartedActivity();
    }

    private static void submitExpectingToast(NetworkVideoFragment tab, String text, String toast) {
        tab.urlInput.setText(text);
        tab.submitButton.performClick();
        TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting keeps a later wait from matching this toast before the next submission has
        // produced its own.
        ShadowToast.reset();
        assertTrue(tab.submitButton.isEnabled());
        assertEquals(View.GONE, tab.progressBar.getVisibility());
        // A failed submission must restore the button and the progress bar and must start nothing.
        assertNull(Shadows.shadowOf(tab.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void pastedShareTextPlaysTheDirectUrl() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        NetworkVideoFragment tab = openNetworkTab();
        web = new Server();
        web.serve("/share/a1", 302, web.url("/media/a1.mp4"), new byte[0], 0);
        web.serve("/media/a1.mp4", 200, "video/mp4", new byte[0], 0);
        // The share text wraps the link in words, so the tab has to pick the URL out of the text.
        String text = "看看这个视频 " + web.url("/share/a1") + " 复制打开";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("share", text));

        // Paste copies the whole clip into the input. Clear empties it, and the second paste
        // refills it before submitting.
        tab.pasteButton.performClick();
        assertEquals(text, tab.urlInput.getText().toString());
        tab.clearButton.performClick();
        assertEquals("", tab.urlInput.getText().toString());
        tab.pasteButton.performClick();
        tab.submitButton.performClick();
        // Checked right after the click, before any idling, while resolution is still pending.
        assertEquals(View.VISIBLE, tab.progressBar.getVisibility());
        assertFalse(tab.submitButton.isEnabled());
        Intent play = started(tab);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The tab follows the 302 from /share/a1, and the address it plays is the redirect target,
        // not the pasted link.
        assertEquals(web.url("/media/a1.mp4"), play.getStringExtra("video_uri"));
        assertEquals("", play.getStringExtra("video_name"));
        assertTrue(play.getBooleanExtra("network_video", false));
        assertTrue(tab.submitButton.isEnabled());
        assertEquals(View.GONE, tab.progressBar.getVisibility());

        // a page: the first video address that it names, made absolute; an HLS playlist: its own address
        web.serve("/watch/7", "text/html", "<html><img src=\"logo.png\"><video controls><source src=\"../media/a2.mp4\" type=\"video/mp4\"></video></html>");
        // The img is skipped, and "../media/a2.mp4" resolves against /watch/7 to /media/a2.mp4.
        assertEquals(web.url("/media/a2.mp4"), submit(tab, web.url("/watch/7")).getStringExtra("video_uri"));
        web.serve("/live/index", "text/plain", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n");
        // A text starting with #EXTM3U is played from its own address rather than one of the
        // variants it lists.
        assertEquals(web.url("/live/index"), submit(tab, web.url("/live/index")).getStringExtra("video_uri"));
    }

    @Test
    public void submitNeedsLoginAndALinkAndFallsBackToTheBrowserOrShowsTheError() throws Exception {
        backend = TestSupport.startBackend();
        // No login yet: submit opens the login dialog, whose layout contains the phone-number
        // field.
        NetworkVideoFragment tab = openNetworkTab();
        tab.urlInput.setText("https://b23.tv/x");
        tab.submitButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.phone_login_number));
        dialog.dismiss();

        TestSupport.login();
        // The text holds only an ftp address, which the tab does not count as a link.
        submitExpectingToast(tab, "没有链接的分享文字 ftp://x", app.getString(R.string.url_not_found));

        // a page that names no video, or a link that can't be fetched: the link itself opens in the browser
        web = new Server();
        web.serve("/page/plain", "text/html", "<html><img src=\"a.png\"></html>");
        Intent browser = submit(tab, "打开 " + web.url("/page/plain") + " 看看");
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(web.url("/page/plain"), browser.getStringExtra("url"));
        // /gone is not registered and answers 404, so the link itself opens in the browser.
        assertEquals(web.url("/gone"), submit(tab, web.url("/gone")).getStringExtra("url"));

        // a backend error: its message is shown and submit comes back
        web.serve("/video/url", "application/json", "{\"code\":500,\"msg\":\"解析失败\",\"data\":null}");
        // With the API base on the local server, the backend reply's msg field becomes the toast.
        System.setProperty("xzimu.api.base", web.url(""));
        submitExpectingToast(tab, "http://127.0.0.1:9/share/b", "解析失败");
    }

    /**
     * Logs in and serves a bilibili share link that redirects to the page of part 2, the API that resolves
     * it to DASH streams, and the audio stream; returns the network tab.
     */
    private NetworkVideoFragment bilibili() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.login();
        web = new Server();
        // The video-info and play-address APIs are served by the same local server.
        System.setProperty("xzimu.bili.api", web.url(""));
        // The share link redirects to the page of part 2. That page holds the video id, and p=2
        // selects the second entry of the pages list below, cid 222.
        web.serve("/s/abc", 302, web.url("/video/" + BV + "/?p=2"), new byte[0], 0);
        web.serve("/video/" + BV + "/?p=2", "text/html", "<html><video src=\"/upos-sz.bilivideo.com/v.m4s\"></video></html>");
        web.serve("/x/web-interface/view?bvid=" + BV, "application/json", "{\"code\":0,\"data\":{\"pages\":[{\"cid\":111},{\"cid\":222}]}}");
        // A DASH answer with one video and one audio stream. The video address is played directly,
        // and the audio is downloaded to audioFile.
        web.serve(PLAYURL, "application/json", "{\"code\":0,\"data\":{\"dash\":{\"video\":[{\"baseUrl\":\"" + web.url("/v.m4s")
                + "\"}],\"audio\":[{\"baseUrl\":\"" + web.url("/a.m4s") + "\"}]}}}");
        new Random(7).nextBytes(audio);
        web.serve("/a.m4s", 200, "audio/mp4", audio, 0);
        // The tab is opened last, after login and every route is in place.
        return openNetworkTab();
    }

    @Test
    public void bilibiliLinkDownloadsTheAudioAndPlaysTheVideoWithIt() throws Exception {
        NetworkVideoFragment tab = bilibili();
        Intent play = submit(tab, "【视频】 " + web.url("/s/abc"));
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(web.url("/v.m4s"), play.getStringExtra("video_uri"));
        assertTrue(play.getBooleanExtra("network_video", false));
        // The DASH audio is handed to the player as a local file path.
        assertEquals(audioFile.getPath(), play.getStringExtra("audio_path"));
        // The downloaded file holds exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(audioFile.toPath()));
        assertEquals(View.GONE, tab.progressBar.getVisibility());
    }

    @Test
    public void bilibiliAudioIsReusedWhenCachedAndProgressiveVideoPlaysAlone() throws Exception {
        NetworkVideoFragment tab = bilibili();
        audioFile.getParentFile().mkdirs();
        // A non-empty file already at the cache path is used as is.
        Files.write(audioFile.toPath(), "cached".getBytes(UTF_8));
        assertEquals(audioFile.getPath(), submit(tab, web.url("/s/abc")).getStringExtra("audio_path"));
        assertEquals("cached", new String(Files.readAllBytes(audioFile.toPath()), UTF_8));
        // Reusing the cached file means the audio stream is never requested.
        assertEquals(0, (int) web.hits.getOrDefault("/a.m4s", 0));

        // An empty cached file counts as missing, so the audio is downloaded again and overwrites
        // it.
        Files.write(audioFile.toPath(), new byte[0]);
        assertEquals(audioFile.getPath(), submit(tab, web.url("/s/abc")).getStringExtra("audio_path"));
        assertArrayEquals(audio, Files.readAllBytes(audioFile.toPath()));

        // A durl answer is a single progressive file with sound of its own, so no audio_path is
        // sent.
        web.serve(PLAYURL, "application/json", "{\"code\":0,\"data\":{\"durl\":[{\"url\":\"" + web.url("/whole.mp4") + "\"}]}}");
        Intent play = submit(tab, web.url("/s/abc"));
        assertEquals(web.url("/whole.mp4"), play.getStringExtra("video_uri"));
        assertNull(play.getStringExtra("audio_path"));
        assertEquals(View.GONE, tab.progressBar.getVisibility());
    }

    @Test
    public void bilibiliFailuresShowTheirMessage() throws Exception {
        NetworkVideoFragment tab = bilibili();
        web.serve("/a.m4s", 404, "text/plain", new byte[0], 0);
        // The toast carries the HTTP status of the failed audio request.
        submitExpectingToast(tab, web.url("/s/abc"), "Failed to download audio: 404");

        web.serve("/x/web-interface/view?bvid=" + BV, "application/json", "{\"code\":-404,\"message\":\"啥都木有\"}");
        // A non-zero code from the info API shows the API's own message field.
        submitExpectingToast(tab, web.url("/s/abc"), "啥都木有");

        // a page without a video id: the generic failure text
        web.serve("/s/plain", "text/html", "<html><video src=\"/bilivideo/v.m4s\"></video></html>");
        // /s/plain does not redirect, and its page names no video id, so the fixed failure string
        // is shown.
        submitExpectingToast(tab, web.url("/s/plain"), app.getString(R.string.failed_to_get_video_url));
    }
}
