/*
 * Drives PlayActivity under Robolectric with real media files made once per JVM by the ffmpeg
 * binary, a stub backend started for each test, and small HTTP servers for network playback.
 * Static helpers open players with the same intent extras the network tab sends, confirm the
 * language dialog, send touch events, advance the main looper's clock and find the backend's first
 * subtitle task; SubtitleTest reuses them, so they and the media files are static. Every opened
 * controller and server goes into a static list. tearDown can then close the players, cancel their
 * subtitle tasks, kill ffmpeg processes still registered with FFmpegKitConfig and stop the servers
 * before the next test runs.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.rentafen.xzimu.activity.PlayActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.audio.MediaUtils;
import app.audio.MemoryCache;
import app.model.AudioSegment;
import backend.StubBackend;

/** The player and where its subtitle audio comes from. Helpers are shared with SubtitleTest. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** A 400 s video with a 440 Hz tone, a 60 s video without sound, an 8 s sound file. */
    static File video;
    static File silentVideo;
    static File sound;
    static StubBackend backend;
    /**
     * Every controller built by open(), in order. close() walks it, and rotate() uses the most
     * recent entry.
     */
    static final List<ActivityController<PlayActivity>> opened = new ArrayList<>();
    /**
     * Servers made by FileServer, stopped and cleared in tearDown.
     */
    static final List<HttpServer> servers = new ArrayList<>();

    @BeforeClass
    public static void makeMedia() throws Exception {
        // The fields are static and outlive this class, so media made once, here or by another
        // class using these helpers, is not made again.
        if (video != null) {
            return;
        }
        File dir = Files.createTempDirectory("player").toFile();
        dir.deleteOnExit();
        video = new File(dir, "v.mp4");
        silentVideo = new File(dir, "silent.mp4");
        sound = new File(dir, "a.m4a");
        // A 16x16, 1 fps mpeg4 picture with a 440 Hz sine at 16 kHz in AAC; -shortest ends the
        // file with the shorter input. +faststart moves the index to the front so playback over
        // HTTP can begin before the whole file has arrived.
        ffmpeg("-f", "lavfi", "-i", "color=s=16x16:r=1:d=400", "-f", "lavfi", "-i", "sine=f=440:d=400:sample_rate=16000",
                "-c:v", "mpeg4", "-c:a", "aac", "-b:a", "24k", "-shortest", "-movflags", "+faststart", video.getPath());
        // Picture only, with no audio stream at all.
        ffmpeg("-f", "lavfi", "-i", "color=s=16x16:r=1:d=60", "-c:v", "mpeg4", silentVideo.getPath());
        // An 8 s, 660 Hz AAC file, used as a separate audio track for network playback.
        ffmpeg("-f", "lavfi", "-i", "sine=f=660:d=8:sample_rate=16000", "-c:a", "aac", sound.getPath());
    }

    static void ffmpeg(String... args) throws Exception {
        // The binary is taken from a fixed path. -y overwrites the outputs, and a non-zero exit
        // code fails the setup.
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The length in seconds of the AAC audio in a file's bytes, counted in frames of 1024 samples by ffprobe. */
    static double duration(byte[] media) throws Exception {
        File file = File.createTempFile("object", ".audio");
        Files.write(file.toPath(), media);
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-count_packets", "-select_streams", "a:0",
                "-show_entries", "stream=sample_rate,nb_read_packets", "-of", "csv=p=0", file.getPath()).start();
        // The csv line holds sample_rate then nb_read_packets, for example "16000,125".
        String[] out = new String(probe.getInputStream().readAllBytes()).trim().split(",");
        probe.waitFor();
        file.delete();
        // Each AAC packet holds 1024 samples, so "16000,125" gives 125 * 1024 / 16000 = 8.0 s.
        return Double.parseDouble(out[1]) * 1024 / Double.parseDouble(out[0]);
    }

    @Before
    public void setUp() throws Exception {
        // Assigned to the static field so the static helpers such as firstTask() reach the current
        // test's backend.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        close();
        // ffmpeg processes that a closed player's task started can still be running, and are
        // killed so they don't feed the next test.
        FFmpegKitConfig.processes.values().forEach(Process::destroyForcibly);
        servers.forEach(server -> server.stop(0));
        servers.clear();
        backend.stop();
    }

    /**
     * Closes the players; the task that a player leaves running goes on (onDestroy doesn't stop
     * it), so it is cancelled as a language change would, and a later case hears nothing of it.
     */
    static void close() {
        for (ActivityController<PlayActivity> controller : opened) {
            // Players that already went through destroy are skipped.
            if (!controller.get().isDestroyed()) {
                // The order is pause, then the task reset with true, as a language change does,
                // then stop and destroy.
                controller.pause();
                PlayActivity.resetSubtitleBuffer(controller.get(), true);
                controller.stop().destroy();
            }
        }
        opened.clear();
    }

    static PlayActivity open(String uri, boolean network, String audioPath) {
        // These are the extras the network tab puts on its PlayActivity intent. A null audioPath
        // leaves getStringExtra returning null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra("video_uri", uri);
        intent.putExtra("video_name", "v");
        intent.putExtra("network_video", network);
        intent.putExtra("audio_path", audioPath);
        // setup() runs create, start and resume, so the player is in front and the language dialog
        // is up on return.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static PlayActivity openLocal(File file) {
        return open(Uri.fromFile(file).toString(), false, null);
    }

    /** Picks the languages by their places in the dialog's lists and confirms. */
    static void chooseLanguages(int source, int target) {
        // The latest dialog must be the language dialog and must be showing. Source and target are
        // positions in its two spinners; in languageChangeDropsBufferAndRunningTask, position 1
        // gives "ja" and "en".
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.spinner_source_language)).setSelection(source);
        ((Spinner) dialog.findViewById(R.id.spinner_target_language)).setSelection(target);
        dialog.findViewById(R.id.button_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Confirms the languages, waits until playback runs and pauses it with the play/pause button. */
    static PlayActivity startPaused(PlayActivity play, int source, int target) {
        chooseLanguages(source, target);
        TestSupport.idleUntil(play.mediaPlayer::isPlaying);
        // A single ACTION_DOWN on the button toggles playback; no ACTION_UP is sent.
        press(play.playPauseButton, MotionEvent.ACTION_DOWN, 0, 0);
        assertFalse(play.mediaPlayer.isPlaying());
        return play;
    }

    /**
     * Held across press() calls so that the MOVE and UP events of a gesture carry the time of its
     * DOWN.
     */
    static long downTime;

    static void press(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /** Drags the seek bar's thumb to the given share of its track. */
    static void drag(SeekBar bar, double share) {
        // Maps the share onto the track between the paddings. For example, a 320 px bar with 10 px
        // padding on each side and share 0.5 gives x = 10 + 0.5 * 300 = 160.
        float x = bar.getPaddingLeft() + (float) share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            press(bar, action, x, bar.getHeight() / 2f);
        }
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span, including the player's position updates.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device turns as the player asked: the activity handles the change itself. */
    static void rotate(String qualifiers) {
        // Changes the device configuration; configurationChange() then hands it to the existing
        // activity rather than recreating it.
        RuntimeEnvironment.setQualifiers(qualifiers);
        opened.get(opened.size() - 1).configurationChange();
        idle(300);
    }

    /** The first subtitle task that the backend was given, by its fileHash. */
    static Map.Entry<String, StubBackend.Task> firstTask() {
        TestSupport.idleUntil(() -> !backend.tasks.isEmpty());
        // Tasks are keyed by fileHash, and the one with the smallest start, the earliest range, is
        // chosen.
        return backend.tasks.entrySet().stream().min(Comparator.comparingLong(posted -> posted.getValue().start)).get();
    }

    static byte[] audioOf(Map.Entry<String, StubBackend.Task> task) {
        // The backend stores each task's uploaded audio under audio/<fileHash>.m4a.
        return backend.objects.get("audio/" + task.getKey() + ".m4a");
    }

    static int icon(ImageView view) {
        // The drawable's source resource id, compared with the expected mipmap icon.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Serves a file over HTTP; while held, requests wait. */
    static final class FileServer {
        /**
         * Volatile because the test thread swaps it while handler threads await it. A latch of 0
         * lets requests through; the test installs a latch of 1 to stall them and counts it down
         * to release them.
         */
        volatile CountDownLatch hold = new CountDownLatch(0);
        final String url;

        FileServer(File file) throws Exception {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each waiting request its own thread, so held requests don't
            // block each other.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                try {
                    hold.await();
                    // Every request gets the whole file with status 200, whatever path or Range it
                    // asked for.
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted wait, just closes the exchange, so the
                    // client sees the connection drop.
                    exchange.close();
                }
            });
            server.start();
            servers.add(server);
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
        }
    }

    @Test
    public void playbackControls() {
        PlayActivity play = openLocal(video);
        assertFalse(play.mediaPlayer.isPlaying());
        chooseLanguages(0, 0);
        TestSupport.idleUntil(play.mediaPlayer::isPlaying);
        // "/06:40" is the 400 s length, and the bar's maximum is that length in milliseconds.
        TestSupport.idleUntil(() -> play.totalDurationText.getText().toString().equals("/06:40"));
        assertEquals(400000, play.seekBar.getMax());

        // play/pause; the seek bar and the time follow the player
        press(play.playPauseButton, MotionEvent.ACTION_DOWN, 0, 0);
        assertFalse(play.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.icon_play, icon(play.playPauseButton));
        long paused = play.getPosition();
        // A second of looper time passes while paused, and the position, the bar and the time text
        // must all stay put.
        idle(1000);
        assertEquals(paused, play.getPosition());
        assertEquals(paused, play.seekBar.getProgress());
        assertEquals(MediaUtils.formatTime(paused), play.currentTimeText.getText().toString());
        drag(play.seekBar, 0.5);
        assertEquals(play.seekBar.getProgress(), play.getPosition());
        // Half of 400000 ms is 200000, with 2 s of tolerance for where the drag lands.
        assertTrue(Math.abs(play.getPosition() - 200000) < 2000);
        assertEquals(MediaUtils.formatTime(play.getPosition()), play.currentTimeText.getText().toString());
        long at = play.getPosition();
        play.forwardButton.performClick();
        // Forward adds 15000 ms, and the two rewinds take 30000 off that, ending 15000 before the
        // starting point.
        assertEquals(at + 15000, play.getPosition());
        play.rewindButton.performClick();
        play.rewindButton.performClick();
        assertEquals(at - 15000, play.getPosition());
        press(play.playPauseButton, MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(play.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.icon_pause, icon(play.playPauseButton));

        // the speed menu sets the rate and the label
        play.speedText.performClick();
        ShadowPopupMenu menu = Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.speed_1_5x));
        assertEquals("1.50x", play.speedText.getText().toString());
        at = play.getPosition();
        idle(2000);
        // At 1.5x, 2000 ms of clock time moves the position by 3000 ms.
        assertEquals(at + 3000, play.getPosition());
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.speed_1_0x));
        // Back at 1.0x, the label returns to the plain speed text.
        assertEquals(play.getString(R.string.speed_text), play.speedText.getText().toString());

        // holding the screen plays at 2x until released
        View overlay = play.findViewById(R.id.overlayView);
        press(overlay, MotionEvent.ACTION_DOWN, 160, 200);
        // The press is held 300 ms before the 2x state is checked; at 2x, 1000 ms of clock time
        // later moves the position by 2000 ms.
        idle(300);
        assertEquals("2.00x", play.speedText.getText().toString());
        assertEquals(View.VISIBLE, play.fastForwardLayout.getVisibility());
        at = play.getPosition();
        idle(1000);
        assertEquals(at + 2000, play.getPosition());
        // Releasing restores normal speed: one second of clock time is one second of video again.
        press(overlay, MotionEvent.ACTION_UP, 160, 200);
        assertEquals(play.getString(R.string.speed_text), play.speedText.getText().toString());
        assertEquals(View.INVISIBLE, play.fastForwardLayout.getVisibility());
        at = play.getPosition();
        idle(1000);
        assertEquals(at + 1000, play.getPosition());

        // brightness on the left half, volume on the right half, by vertical swipes
        press(overlay, MotionEvent.ACTION_DOWN, 80, 300);
        press(overlay, MotionEvent.ACTION_MOVE, 80, 100);
        press(overlay, MotionEvent.ACTION_UP, 80, 100);
        assertEquals(0.7f, play.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(70, play.brightnessBar.getProgress());
        assertEquals(View.VISIBLE, play.brightnessLayout.getVisibility());
        // An upward 300 px swipe on the right half (x 240) sets the music stream (stream 3) to 3.
        // The bar shows it as 3 * 100 / 15 = 20, and the brightness panel is hidden.
        press(overlay, MotionEvent.ACTION_DOWN, 240, 400);
        press(overlay, MotionEvent.ACTION_MOVE, 240, 100);
        press(overlay, MotionEvent.ACTION_UP, 240, 100);
        assertEquals(3, play.audioManager.getStreamVolume(3));
        assertEquals(3 * 100 / 15, play.volumeBar.getProgress());
        assertEquals(View.VISIBLE, play.volumeLayout.getVisibility());
        assertEquals(View.GONE, play.brightnessLayout.getVisibility());
        // The volume panel hides itself within about 1.1 s of the gesture.
        idle(1100);
        assertEquals(View.GONE, play.volumeLayout.getVisibility());

        // mute, fullscreen, close
        play.muteButton.performClick();
        // Mute sets the player's volume to 0, and unmute restores 100.
        assertEquals(0, play.mediaPlayer.getVolume());
        assertEquals(R.mipmap.icon_mute, icon(play.muteButton));
        play.muteButton.performClick();
        assertEquals(100, play.mediaPlayer.getVolume());
        assertEquals(R.mipmap.icon_unmute, icon(play.muteButton));
        play.fullscreenButton.performClick();
        // Fullscreen only requests landscape; rotate() then delivers the change, and the icon must
        // survive it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        assertEquals(R.mipmap.icon_fullscreen_exit, icon(play.fullscreenButton));
        rotate("+land");
        assertEquals(R.mipmap.icon_fullscreen_exit, icon(play.fullscreenButton));
        play.fullscreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
        assertEquals(R.mipmap.icon_fullscreen, icon(play.fullscreenButton));
        rotate("+port");
        assertEquals(R.mipmap.icon_fullscreen, icon(play.fullscreenButton));
        // After both configuration changes, the video output is still attached to its views.
        assertTrue(play.mediaPlayer.getVLCVout().areViewsAttached());
        play.closeButton.performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void languageChangeDropsBufferAndRunningTask() throws Exception {
        TestSupport.login();
        FileServer server = new FileServer(video);
        // A network video fetched through FileServer, so the server's latch can stall the stream.
        PlayActivity play = open(server.url, true, null);
        chooseLanguages(0, 0);
        // A stored object means at least one range's audio has reached the backend.
        TestSupport.idleUntil(() -> !backend.objects.isEmpty());
        // the network slows down: the next range's ffmpeg waits for the stream
        server.hold = new CountDownLatch(1);
        // Ready when subtitles have arrived, the current task has a session timestamp, and an
        // ffmpeg process is registered for that session, which is the blocked one.
        TestSupport.idleUntil(() -> {
            Long session = MemoryCache.getInstance().timestamps.get(play.subtitleTaskId);
            return !play.subtitles.isEmpty() && session != null && FFmpegKitConfig.processes.containsKey(session);
        });
        String running = play.subtitleTaskId;
        Process ffmpeg = FFmpegKitConfig.processes.get(MemoryCache.getInstance().timestamps.get(running));

        play.languageButton.performClick();
        // Choosing position 1 in both spinners sets Japanese and English and relabels the button.
        chooseLanguages(1, 1);
        assertEquals("ja", play.sourceLanguage);
        assertEquals("en", play.targetLanguage);
        assertEquals("修改视频语言[日语]", play.languageButton.getText().toString());
        // The change empties the subtitles, asks for buffering again and collapses the range to a
        // single point.
        assertTrue(play.subtitles.isEmpty());
        assertTrue(play.bufferingNeeded);
        assertEquals(play.rangeStart, play.rangeEnd);
        // The task stays in the cache, but its timestamp is dropped, which cancels it.
        assertTrue(MemoryCache.getInstance().contains(running));
        assertFalse(MemoryCache.getInstance().timestamps.containsKey(running));
        // The blocked ffmpeg exits within 5 s instead of waiting for the held stream.
        assertTrue(ffmpeg.waitFor(5, TimeUnit.SECONDS));

        // Released, the stream feeds a new task, and every segment it yields carries the new
        // languages' prefixes.
        server.hold.countDown();
        TestSupport.idleUntil(() -> !play.subtitles.isEmpty());
        for (Object item : play.subtitles) {
            assertTrue(((AudioSegment) item).sourceText.startsWith("ja "));
            assertTrue(((AudioSegment) item).targetText.startsWith("en "));
        }
        // The cancelled task's end must not reach the user as a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void networkVideoCutsAudioFromAudioPathOrUrl() throws Exception {
        TestSupport.login();
        FileServer server = new FileServer(video);
        // With audio_path set, the subtitle audio is cut from the 8 s sound file. The first task's
        // audio runs from its start to the file's end, for example 8.0 s when the task starts at
        // 0.
        startPaused(open(server.url, true, sound.getPath()), 0, 0);
        Map.Entry<String, StubBackend.Task> task = firstTask();
        assertEquals((8000 - task.getValue().start) / 1000.0, duration(audioOf(task)), 0.3);
        close();
        backend.tasks.clear();

        // Without audio_path, the audio is cut from the video's own URL and lasts from the task's
        // start to its end.
        startPaused(open(server.url, true, null), 0, 0);
        task = firstTask();
        assertEquals((task.getValue().end - task.getValue().start) / 1000.0, duration(audioOf(task)), 0.3);
        close();
        backend.tasks.clear();

        // a quote in the address stays in ffmpeg's input argument
        startPaused(open(server.url + "?title=a\"b", true, null), 0, 0);
        task = firstTask();
        assertEquals((task.getValue().end - task.getValue().start) / 1000.0, duration(audioOf(task)), 0.3);
    }

    @Test
    public void screenIsKeptOnOnlyWhileThePlayerIsInFront() {
        openLocal(video);
        // The player holds a wake lock while resumed, releases it on pause and takes it again on
        // resume.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        opened.get(0).pause();
        assertFalse(lock.isHeld());
        opened.get(0).resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void findSubtitleAtIsHalfOpenAndLastWins() {
        // Built without setup(), so no lifecycle runs; only the subtitles list is used.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).get();
        assertNull(PlayActivity.findSubtitleAt(play, 0));
        AudioSegment first = new AudioSegment();
        first.startTime = 1000;
        first.endTime = 3000;
        AudioSegment later = new AudioSegment();
        later.startTime = 2000;
        later.endTime = 4000;
        play.subtitles.add(first);
        play.subtitles.add(later);
        // Ranges are half-open [start, end): 999 is before the first, and 4000, the later
        // segment's end, matches nothing.
        assertNull(PlayActivity.findSubtitleAt(play, 999));
        assertSame(first, PlayActivity.findSubtitleAt(play, 1000));
        // At 2000 and 3000 both segments could match, and the later one in the list wins.
        assertSame(later, PlayActivity.findSubtitleAt(play, 2000));
        assertSame(later, PlayActivity.findSubtitleAt(play, 3000));
        assertNull(PlayActivity.findSubtitleAt(play, 4000));
    }
}
