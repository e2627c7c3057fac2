/*
 * Drives the password screen and the secure folder screen through Robolectric. Before opening a
 * screen, it seeds the password or the failure counters straight into the app's preferences
 * through PrefsStore. Every keypad entry goes through type, which taps the buttons and then
 * advances the main looper, so the screen's delayed step has run before anything is asserted. The
 * folder test writes files into secure_videos under the files directory and registers a fake
 * duration with the metadata shadow. It then checks the rows, the clicks and the long-press menu
 * against the file system, using row helpers shared from LocalVideosTest.
 */
package com.rentafen.xzimu;

import static com.rentafen.xzimu.LocalVideosTest.clickButton;
import static com.rentafen.xzimu.LocalVideosTest.clickItem;
import static com.rentafen.xzimu.LocalVideosTest.row;
import static com.rentafen.xzimu.LocalVideosTest.showRows;
import static com.rentafen.xzimu.LocalVideosTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.activity.PasswordActivity;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.SecureFolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.audio.PrefsStore;

/** The secure folder's password (set, verify, the daily lockout) and its list. */
@RunWith(RobolectricTestRunner.class)
public class SecureFolderTest {
    /**
     * The Robolectric application supplies the string resources, the files directory and the
     * context for PrefsStore.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstUseSetsThePasswordEnteredTwiceAndAMismatchStartsOver() {
        PasswordActivity password = open();
        // With no saved password, the first four digits are held and the prompt switches to asking
        // for a repeat.
        type(password, "1234");
        assertEquals(app.getString(R.string.password_repeat), password.promptText.getText().toString());
        // A different second entry shows the mismatch toast, falls back to the initial-set prompt
        // and starts no screen.
        type(password, "4321");
        assertEquals(app.getString(R.string.password_not_equal), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.password_initial_set), password.promptText.getText().toString());
        assertNull(shadowOf(password).getNextStartedActivity());

        // The same digits entered twice store the password, start SecureFolderActivity and finish
        // the password screen.
        type(password, "1234");
        type(password, "1234");
        assertEquals(SecureFolderActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
        assertTrue(password.isFinishing());

        // A fresh screen now finds the saved password and asks for input, so a single correct
        // entry opens the folder.
        PasswordActivity later = open();
        assertEquals(app.getString(R.string.password_input), later.promptText.getText().toString());
        type(later, "1234");
        assertEquals(SecureFolderActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordsCountAndFifteenInADayLockTheKeypad() {
        setPassword("1234");
        PasswordActivity password = open();
        // Fifteen wrong entries raise SP_failedAttempts123 to 15, and the last toast reports that
        // count against the maximum of 15.
        for (int i = 1; i <= 15; i++) {
            type(password, "1111");
        }
        assertEquals(15, new PrefsStore(app).preferences.getInt("SP_failedAttempts123", 0));
        assertEquals(app.getString(R.string.password_wrong) + "15次，最大重试次数15次", ShadowToast.getTextOfLatestToast());

        // A new screen still reads the counter at 15, so even the right password starts nothing:
        // it shows the lockout toast and leaves the keypad disabled (digit 1 is checked).
        PasswordActivity again = open();
        type(again, "1234");
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(app.getString(R.string.password_lockout), ShadowToast.getTextOfLatestToast());
        assertFalse(again.digitButtons[1].isEnabled());
    }

    @Test
    public void theLockoutEndsOnANewDay() {
        setPassword("1234");
        PrefsStore prefs = new PrefsStore(app);
        // The counter sits at the limit, but the last attempt is stamped 24 hours back, so it
        // falls on an earlier day and the correct password opens the folder again.
        prefs.preferences.edit().putInt("SP_failedAttempts123", 15)
                .putLong("SP_lastAttemptTime123", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        PasswordActivity password = open();
        type(password, "1234");
        assertEquals(SecureFolderActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderListsItsFilesPlaysAVideoAndMovesOutOrDeletes() throws Exception {
        // The folder screen lists this directory, so the files are written here directly rather
        // than through the app.
        File secure = new File(app.getFilesDir(), "secure_videos");
        secure.mkdirs();
        File clip = new File(secure, "clip.mp4");
        Files.write(clip.toPath(), new byte[100]);
        // clip gets the later modification time (2,000,000 ms against 1,000,000 for notes) and is
        // expected in row 0.
        clip.setLastModified(2000_000);
        // The metadata shadow returns 61000 ms for clip's path, which the row shows as 01:01
        // beside its size of 100 B.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        File notes = new File(secure, "notes.txt");
        Files.write(notes.toPath(), new byte[10]);
        notes.setLastModified(1000_000);

        SecureFolderActivity folder = Robolectric.buildActivity(SecureFolderActivity.class).setup().get();
        RecyclerView rows = folder.recyclerView;
        showRows(rows, 2);
        assertEquals("clip.mp4", text(row(rows, 0), R.id.video_name));
        assertEquals("01:01  |  100 B", text(row(rows, 0), R.id.video_duration));
        assertEquals("notes.txt", text(row(rows, 1), R.id.video_name));
        // notes.txt has no duration, so its row carries a fixed label where the time would be and
        // shows the document icon.
        assertEquals("不可播放  |  10 B", text(row(rows, 1), R.id.video_duration));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.video_document).getVisibility());

        // Clicking the non-video row starts nothing, while clicking the video row opens
        // PlayActivity with the file URI as the video_uri extra.
        row(rows, 1).performClick();
        assertNull(shadowOf(folder).getNextStartedActivity());
        row(rows, 0).performClick();
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip).toString(), play.getStringExtra("video_uri"));

        // Item 0 of the long-press menu moves clip into the app's videos folder, which leaves one
        // row.
        row(rows, 0).performLongClick();
        clickItem(0);
        assertTrue(new File(app.getFilesDir(), "videos/clip.mp4").exists());
        showRows(rows, 1);
        // Item 1 asks for confirmation; the positive button deletes notes from disk, and with no
        // rows left the empty-view image becomes visible.
        row(rows, 0).performLongClick();
        clickItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(notes.exists());
        showRows(rows, 0);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.imageView_emptyView).getVisibility());
    }

    private PasswordActivity open() {
        // Each call builds a new PasswordActivity through setup, so it sees whatever earlier
        // screens or setPassword stored.
        return Robolectric.buildActivity(PasswordActivity.class).setup().get();
    }

    private void setPassword(String password) {
        // Sets the two values the screen looks at when it opens, the initial-password flag and the
        // digits, so it starts in verify mode.
        new PrefsStore(app).putBoolean("SP_initialPassword112", true);
        new PrefsStore(app).putString("SP_password112", password);
    }

    /** Taps the digits on the keypad, then lets the screen's delayed step run. */
    private static void type(PasswordActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns a character into its button index, so '4' presses digitButtons[4].
            activity.digitButtons[digit - '0'].performClick();
        }
        // Advancing 300 ms of main-looper time runs the tasks the screen posted with a delay up to
        // that length.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }
}
