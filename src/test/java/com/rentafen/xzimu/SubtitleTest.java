/*
 * Tests the AI subtitles in PlayActivity by reusing PlayerTest's media, stub backend and helpers.
 * Each test opens a local video, starts it paused and runs the looper until subtitles arrive.
 * segment rebuilds the text the stub returns for one 2.5 s step of a task, and shown reads what
 * the subtitle view displays, so assertions compare the two at the current position. The tests
 * cover the settings dialog and its saved style, the five-minute limit for an expired account
 * against a member with a paid order, and seeking outside the buffered range. A last test breaks
 * each step of the pipeline in turn.
 */
package com.rentafen.xzimu;

import static com.rentafen.xzimu.PlayerTest.backend;
import static com.rentafen.xzimu.PlayerTest.drag;
import static com.rentafen.xzimu.PlayerTest.idle;
import static com.rentafen.xzimu.PlayerTest.openLocal;
import static com.rentafen.xzimu.PlayerTest.startPaused;
import static com.rentafen.xzimu.PlayerTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.rentafen.xzimu.activity.BuyVipActivity;
import com.rentafen.xzimu.activity.PlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import backend.StubBackend;

/** The AI bilingual subtitles, their settings, the membership limit and the failure paths. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    /**
     * A single PlayerTest instance holds the shared state: its setUp and tearDown run around every
     * test here, and makeMedia runs once for the class.
     */
    private final PlayerTest player = new PlayerTest();

    @BeforeClass
    public static void makeMedia() throws Exception {
        PlayerTest.makeMedia();
    }

    @Before
    public void setUp() throws Exception {
        player.setUp();
    }

    @After
    public void tearDown() {
        player.tearDown();
    }

    /** The stub's text for the segment that holds position, of the first task's 2.5 s steps. */
    static String segment(String lang, long position) {
        // The steps are counted from the start of the first task the stub received.
        return segment(lang, PlayerTest.firstTask().getValue().start, position);
    }

    /** The stub's text for the segment of the 2.5 s steps from start that holds position. */
    static String segment(String lang, long start, long position) {
        // Integer division rounds the offset down to a multiple of 2500. With start 1000 and
        // position 6200, the offset 5200 becomes 5000, so from is 6000 and the text is "zh
        // 6000-8500".
        long from = start + (position - start) / 2500 * 2500;
        return lang + " " + from + "-" + (from + 2500);
    }

    static String shown(PlayActivity play) {
        // A view that is not VISIBLE counts as showing nothing, so a hidden subtitle and an empty
        // one compare equal.
        return play.subtitleText.getVisibility() == View.VISIBLE ? play.subtitleText.getText().toString() : "";
    }

    @Test
    public void aiSubtitlesForLocalVideo() throws Exception {
        TestSupport.login();
        PlayActivity play = startPaused(openLocal(video), 3, 0);
        // The buffering message followed by a dot appears first, and the subtitle list fills once
        // the stub answers.
        TestSupport.idleUntil(() -> shown(play).startsWith(play.getString(R.string.buffering) + "."));
        TestSupport.idleUntil(() -> !play.subtitles.isEmpty());

        // the audio of the 30 s from the playhead went to OSS under its MD5, and the task was posted for that range
        Map.Entry<String, StubBackend.Task> first = PlayerTest.firstTask();
        byte[] audio = PlayerTest.audioOf(first);
        // The task key must be the hex MD5 of the uploaded audio, and that audio must last 30 s to
        // within 0.3 s.
        assertEquals(first.getKey(), HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(audio)));
        assertEquals(30.0, PlayerTest.duration(audio), 0.3);
        StubBackend.Task task = first.getValue();
        assertEquals("en", task.fromLang);
        assertEquals("zh", task.toLang);
        // The task starts at or before the playhead and ends exactly 30000 ms later.
        assertTrue(task.start <= play.getPosition());
        assertEquals(task.start + 30000, task.end);

        // the target line follows the position
        idle(300);
        assertEquals(segment("zh", play.getPosition()), shown(play));
        // After a jump forward, the displayed line must move to the segment for the new position,
        // still counted from the first task's start.
        play.forwardButton.performClick();
        idle(300);
        assertEquals(segment("zh", play.getPosition()), shown(play));
    }

    @Test
    public void settingsApplyAtOnceAndAreSaved() {
        TestSupport.login();
        PlayActivity play = startPaused(openLocal(video), 0, 0);
        TestSupport.idleUntil(() -> !play.subtitles.isEmpty());
        long at = play.getPosition();
        idle(300);
        // Baseline: with the default settings only the zh target line is shown.
        assertEquals(segment("zh", at), shown(play));

        // subtitles, source line and target line on/off
        play.subtitleButton.performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Turning the source line on puts the auto line above the zh line, joined by a newline.
        settings.findViewById(R.id.subtitle_source_language_toggle).performClick();
        idle(300);
        assertEquals(segment("auto", at) + "\n" + segment("zh", at), shown(play));
        // Turning the target off leaves only the source line; turning the source off next leaves
        // nothing shown.
        settings.findViewById(R.id.subtitle_target_language_toggle).performClick();
        idle(300);
        assertEquals(segment("auto", at), shown(play));
        settings.findViewById(R.id.subtitle_source_language_toggle).performClick();
        idle(300);
        assertEquals("", shown(play));
        // With the target back on, the main switch hides the view as INVISIBLE, and switching it
        // on again restores the zh line alone.
        settings.findViewById(R.id.subtitle_target_language_toggle).performClick();
        settings.findViewById(R.id.subtitle_toggle_switch).performClick();
        idle(300);
        assertEquals(View.INVISIBLE, play.subtitleText.getVisibility());
        settings.findViewById(R.id.subtitle_toggle_switch).performClick();
        idle(300);
        assertEquals(segment("zh", at), shown(play));

        // size, colour and position apply at once
        settings.findViewById(R.id.subtitle_size_layout).performClick();
        assertFalse(settings.isShowing());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        play.subtitleButton.performClick();
        // Every item dialog closes settings, so the subtitle button reopens them before the colour
        // choice (item 1, expected #00FFFF) and before the position choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.subtitle_color_layout).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        play.subtitleButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.subtitle_position_layout).performClick();
        AlertDialog position = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) ((ViewGroup) Shadows.shadowOf(position).getView()).getChildAt(0)).setProgress(40);
        position.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertStyle(play);

        // and are there for the next video
        PlayerTest.close();
        PlayActivity next = openLocal(video);
        PlayerTest.chooseLanguages(0, 0);
        assertStyle(next);
    }

    static void assertStyle(PlayActivity play) {
        // Converts 22 sp to pixels with the activity's display metrics and compares to within
        // 0.01.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, play.getResources().getDisplayMetrics());
        assertEquals(size, play.subtitleText.getTextSize(), 0.01f);
        assertEquals(Color.parseColor("#00FFFF"), play.subtitleText.getCurrentTextColor());
        // The margin uses the system display height, truncated to int: a height of 800 gives 320.
        int margin = (int) (40f * Resources.getSystem().getDisplayMetrics().heightPixels / 100f);
        assertEquals(margin, ((RelativeLayout.LayoutParams) play.subtitleText.getLayoutParams()).bottomMargin);
    }

    @Test
    public void membershipLimitsSubtitlesToFiveMinutes() throws Exception {
        // an expired account: subtitles in the first five minutes, then the notice
        LoginManager login = TestSupport.login();
        assertTrue(login.isExpired());
        PlayActivity play = startPaused(openLocal(video), 0, 0);
        assertEquals(View.VISIBLE, play.membershipButton.getVisibility());
        play.membershipButton.performClick();
        assertEquals(BuyVipActivity.class.getName(), Shadows.shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntil(() -> !play.subtitles.isEmpty());
        idle(300);
        assertEquals(segment("zh", play.getPosition()), shown(play));
        // Dragging to 85 percent puts the position past 300000 ms, five minutes, where the display
        // changes to the none_member message.
        drag(play.seekBar, 0.85);
        long late = play.getPosition();
        assertTrue(late > 300000);
        TestSupport.idleUntil(() -> shown(play).equals(play.getString(R.string.none_member)));
        // The stub must be queried more than once for the task starting at that position; even
        // then no subtitle is found there and nothing is shown.
        TestSupport.idleUntil(() -> backend.tasks.values().stream().anyMatch(task -> task.start == late && task.queries > 1));
        idle(300);
        assertNull(PlayActivity.findSubtitleAt(play, late));
        assertEquals("", shown(play));
        PlayerTest.close();

        // a member: subtitles throughout
        AtomicReference<String> order = new AtomicReference<>();
        Map<String, String> params = new HashMap<>();
        params.put("productId", "1");
        params.put("paywayId", "1");
        ApiClient.postRequest(RuntimeEnvironment.getApplication(), "/trade/makeOrder", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(org.json.JSONObject data, String msg) throws org.json.JSONException {
                order.set(data.getString("url").replaceFirst(".*order=", ""));
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        TestSupport.idleUntil(() -> order.get() != null);
        // settle lets every running call finish and its reply run before the stub marks the order
        // paid.
        TestSupport.settle();
        backend.markPaid(order.get());
        // updateStatus refreshes the account through AuthResponseHandler, and the loop waits until
        // the login is no longer expired.
        ApiClient.postRequest(RuntimeEnvironment.getApplication(), "/user/updateStatus", null, new AuthResponseHandler(login, new LoginManager.LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        }));
        TestSupport.idleUntil(() -> !login.isExpired());
        PlayActivity member = startPaused(openLocal(video), 0, 0);
        // For a member the button stays hidden, and after the same drag the buffering message
        // gives way to the segment that starts at the position itself.
        assertEquals(View.INVISIBLE, member.membershipButton.getVisibility());
        drag(member.seekBar, 0.85);
        long position = member.getPosition();
        TestSupport.idleUntil(() -> shown(member).startsWith(member.getString(R.string.buffering)));
        TestSupport.idleUntil(() -> shown(member).equals(segment("zh", position, position)));
    }

    @Test
    public void seekOutsideBufferedRangeRestartsIt() {
        TestSupport.login();
        PlayActivity play = startPaused(openLocal(video), 0, 0);
        TestSupport.idleUntil(() -> !play.subtitles.isEmpty());
        int buffered = play.subtitles.size();
        // Five percent stays under 30000 ms, inside the buffered task, so the list keeps its size
        // and no buffering is flagged.
        drag(play.seekBar, 0.05);
        assertTrue(play.getPosition() < 30000);
        assertEquals(buffered, play.subtitles.size());
        assertFalse(play.bufferingNeeded);

        // Sixty percent lands outside that range: the list is emptied, buffering is flagged, both
        // range bounds reset to the position, and the stub receives a task covering 30000 ms from
        // there.
        drag(play.seekBar, 0.6);
        long position = play.getPosition();
        assertTrue(play.subtitles.isEmpty());
        assertTrue(play.bufferingNeeded);
        assertEquals(position, play.rangeStart);
        assertEquals(position, play.rangeEnd);
        TestSupport.idleUntil(() -> backend.tasks.values().stream().anyMatch(task -> task.start == position && task.end == position + 30000));
    }

    @Test
    public void failedStepEndsBufferingAndAllowsNewTask() throws Exception {
        // STS refused: no session
        int issued = StubBackend.credentials.size();
        expectFailure(startPaused(openLocal(video), 0, 0), "Audio upload failed");
        TestSupport.login();
        // ffmpeg fails: the video has no sound
        expectFailure(startPaused(openLocal(PlayerTest.silentVideo), 0, 0), "Audio upload failed");
        assertEquals(issued, StubBackend.credentials.size());
        // upload fails: the OSS endpoint is down
        StubBackend oss = StubBackend.start(0);
        oss.stop();
        backend.ossEndpoint = oss.baseUrl();
        expectFailure(startPaused(openLocal(video), 0, 0), "Audio upload failed");
        // post refused: the audio went to another OSS endpoint than the backend reads
        oss = StubBackend.start(0);
        backend.ossEndpoint = oss.baseUrl();
        expectFailure(startPaused(openLocal(video), 0, 0), "Query failed");
        assertFalse(oss.objects.isEmpty());
        oss.stop();
        // query refused: the backend lost the task
        backend.ossEndpoint = null;
        PlayActivity play = startPaused(openLocal(video), 0, 0);
        TestSupport.idleUntil(() -> !backend.tasks.isEmpty());
        backend.tasks.clear();
        expectFailure(play, "Query failed");
    }

    /** The running task fails: the toast tells, the buffering message ends and a new task starts. */
    static void expectFailure(PlayActivity play, String message) {
        // The reset ensures the wait below matches only a toast caused by this task.
        ShadowToast.reset();
        TestSupport.idleUntil(() -> !play.subtitleTaskId.isEmpty());
        // The failed id is kept so that the last wait can see a different id, which proves a new
        // task started after the failure.
        String failed = play.subtitleTaskId;
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(play.bufferingNeeded);
        idle(300);
        assertFalse(shown(play).startsWith(play.getString(R.string.buffering)));
        assertTrue(play.subtitles.isEmpty());
        TestSupport.idleUntil(() -> !play.subtitleTaskId.equals(failed));
        PlayerTest.close();
    }
}
