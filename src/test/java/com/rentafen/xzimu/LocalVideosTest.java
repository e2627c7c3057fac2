/*
 * Robolectric tests for the local video tab of the main screen, the system album screen and the
 * secure-folder display switch, all driven through real views, dialogs and started intents. Each
 * test starts a stub backend in setUp and stops it in tearDown. Videos come from two sources.
 * appVideo writes files into the app's own videos folder and registers their metadata with the
 * shadow retriever. deviceVideo writes files into a temporary folder and inserts a row into the
 * in-memory MediaProvider, so content uris resolve to those files and bytes() can read them back
 * for comparison.
 */
package com.rentafen.xzimu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rentafen.xzimu.activity.MainActivity;
import com.rentafen.xzimu.activity.PasswordActivity;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.SettingsActivity;
import com.rentafen.xzimu.activity.SystemAlbumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import app.audio.PrefsStore;
import app.model.SettingItem;
import app.model.VideoItem;
import app.fragment.VideoListFragment;
import app.video.list.SettingsAdapter;
import app.video.list.TabPagerAdapter;
import backend.StubBackend;

/** The local video list, import from the device, the system album and the display setting. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    /**
     * Stands for shared storage outside the app; deviceVideo creates one fresh file here per call,
     * and JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StubBackend backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Registering under MediaStore.AUTHORITY routes every MediaStore uri the app queries,
        // inserts or opens to the MediaProvider below.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The device's shared storage, which Environment.isExternalStorageManager() looks at.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void localListShowsVideosAndOpensLoginPlayerOrPassword() throws Exception {
        File clip = appVideo("clip.mp4", 1000);
        VideoListFragment list = openLocalList();
        RecyclerView rows = list.recyclerView;
        // Index 0 of the list is the secure-folder entry, so two entries means that entry plus
        // clip.mp4; the wait also covers the thumbnail, which is filled in later than the entry
        // itself.
        TestSupport.idleUntil(() -> list.videos.size() == 2 && ((VideoItem) list.videos.get(1)).thumbnail != null);
        showRows(rows, 2);
        assertEquals(View.GONE, list.getView().findViewById(R.id.imageView_emptyView).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.video_secure_folder_name).getVisibility());
        assertEquals("clip.mp4", text(row(rows, 1), R.id.video_name));
        // Traced from appVideo: the retriever reports 3000 ms, shown as 00:03, and the file holds
        // 2048 bytes, shown as 2048 / 1024 = 2.0 KB.
        assertEquals("00:03  |  2.0 KB", text(row(rows, 1), R.id.video_duration));
        assertNotNull(((BitmapDrawable) ((ImageView) row(rows, 1).findViewById(R.id.video_thumbnail)).getDrawable()).getBitmap());

        // Before login, tapping a video opens the phone login dialog and starts nothing.
        row(rows, 1).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.phone_login_button));
        assertNull(shadowOf(main).getNextStartedActivity());

        TestSupport.login();
        row(rows, 1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip).toString(), play.getStringExtra("video_uri"));
        assertEquals("clip.mp4", play.getStringExtra("video_name"));
        // The secure-folder entry at row 0 leads to the password screen rather than the player.
        row(rows, 0).performClick();
        assertEquals(PasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedVideoIsCopiedIntoTheListOrPlayedFromATemporaryCopy() throws Exception {
        VideoListFragment list = openLocalList();
        TestSupport.login();
        Uri picked = deviceVideo("trip.mp4", 100);

        pick(list, picked);
        // Item 0 of the dialog shown after picking copies the video into the app's videos folder;
        // the copy runs in the background, hence the wait for a second list entry.
        clickItem(0);
        File copy = new File(app.getFilesDir(), "videos/trip.mp4");
        TestSupport.idleUntil(() -> list.videos.size() == 2);
        assertEquals("trip.mp4", ((VideoItem) list.videos.get(1)).name);
        assertArrayEquals(bytes(picked), Files.readAllBytes(copy.toPath()));

        pick(list, picked);
        // Item 1 plays without importing: a progress dialog stays up while the picked video is
        // copied under the cache directory, and it is cleared to null once the player starts.
        clickItem(1);
        list.getParentFragmentManager().executePendingTransactions();
        assertTrue(list.progressDialog.getDialog().isShowing());
        TestSupport.idleUntil(() -> list.progressDialog == null);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("trip.mp4", play.getStringExtra("video_name"));
        File temporary = new File(Uri.parse(play.getStringExtra("video_uri")).getPath());
        assertTrue(temporary.getPath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(bytes(picked), Files.readAllBytes(temporary.toPath()));
    }

    @Test
    public void albumNoticeShowsThreeTimesAndANameOutsideTheFolderIsRefused() throws Exception {
        VideoListFragment list = openLocalList();
        TestSupport.login();
        // Each of the first three taps shows the notice, and dismissing it with the negative
        // button opens no picker.
        for (int i = 0; i < 3; i++) {
            list.albumLayout.performClick();
            assertTrue(dialog().isShowing());
            clickButton(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        list.albumLayout.performClick();
        // The fourth tap skips the notice; the latest dialog is still the third one, which is
        // already dismissed.
        assertFalse(dialog().isShowing());
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // The display name climbs out of the videos folder; the test expects no file next to that
        // folder and no new list entry.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(deviceVideo("../escape.mp4", 100)));
        clickItem(0);
        // Nothing signals that a refused import has finished, so the looper is run for one second
        // of wall-clock time before checking that nothing appeared.
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > settled);
        assertFalse(new File(app.getFilesDir(), "escape.mp4").exists());
        assertEquals(1, list.videos.size());
    }

    @Test
    public void longPressMovesAVideoToTheSecureFolderOrDeletesItAfterConfirming() throws Exception {
        // Times are in seconds and appVideo scales them to milliseconds, so new.mp4 (2000 s) sorts
        // above old.mp4 (1000 s) at row 1, below the secure-folder entry.
        appVideo("old.mp4", 1000);
        File newer = appVideo("new.mp4", 2000);
        VideoListFragment list = openLocalList();
        RecyclerView rows = list.recyclerView;
        showRows(rows, 3);
        assertEquals("new.mp4", text(row(rows, 1), R.id.video_name));

        // Long-press item 0 moves the file into secure_videos, removing it from videos; item 1
        // deletes only after the confirmation's positive button.
        row(rows, 1).performLongClick();
        clickItem(0);
        assertTrue(new File(app.getFilesDir(), "secure_videos/new.mp4").exists());
        assertFalse(newer.exists());
        showRows(rows, 2);
        assertEquals(View.GONE, list.getView().findViewById(R.id.imageView_emptyView).getVisibility());

        row(rows, 1).performLongClick();
        clickItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app.getFilesDir(), "videos/old.mp4").exists());
        showRows(rows, 1);
        // With only the secure-folder entry left, the empty view is shown again; an entry counts
        // as content only when it is a video.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.imageView_emptyView).getVisibility());
    }

    @Test
    public void systemAlbumListsDeviceVideosNewestFirstPlaysAfterLoginAndCopies() throws Exception {
        // DATE_ADDED 200 outranks 100, so newer.mp4 takes row 0; its 5000 ms duration from
        // deviceVideo reads as 00:05.
        Uri older = deviceVideo("older.mp4", 100);
        Uri newer = deviceVideo("newer.mp4", 200);
        SystemAlbumActivity album = Robolectric.buildActivity(SystemAlbumActivity.class).setup().get();
        // With all-files access granted by default, the album opens without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView rows = album.recyclerView;
        showRows(rows, 2);
        assertEquals("newer.mp4", text(row(rows, 0), R.id.video_name));
        assertEquals("00:05", text(row(rows, 0), R.id.video_duration));
        assertEquals("older.mp4", text(row(rows, 1), R.id.video_name));

        row(rows, 0).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.phone_login_button));
        assertNull(shadowOf(album).getNextStartedActivity());
        TestSupport.login();
        row(rows, 0).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        // The album hands the player the MediaStore content uri itself, unlike the local list,
        // which passes a file uri.
        assertEquals(newer.toString(), play.getStringExtra("video_uri"));
        assertEquals("newer.mp4", play.getStringExtra("video_name"));

        row(rows, 1).performLongClick();
        clickItem(0);
        File copy = new File(app.getFilesDir(), "videos/older.mp4");
        long size = bytes(older).length;
        // The copy's length reaching the source size marks the background import as done.
        TestSupport.idleUntil(() -> copy.length() == size);
    }

    @Test
    public void systemAlbumAsksForAllFilesAccessWhenItIsMissing() {
        // An errored MANAGE_EXTERNAL_STORAGE op makes the album treat all-files access as missing
        // and ask for it in a dialog.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        SystemAlbumActivity album = Robolectric.buildActivity(SystemAlbumActivity.class).setup().get();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(album).getNextStartedActivity().getAction());
    }

    @Test
    public void turningTheSecureFolderDisplayOffHidesItsEntry() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = settings.recyclerView;
        showRows(rows, 1);
        SwitchCompat display = row(rows, 0).findViewById(R.id.settings_switch);
        assertTrue(display.isChecked());
        display.performClick();
        // The switch defaults to on and turning it off writes false under the
        // SP_displaySecureFolder key.
        assertFalse(new PrefsStore(app).getBoolean("SP_displaySecureFolder", true));
        // the row rebound to another setting leaves the one that it showed before as it was
        SettingsAdapter adapter = (SettingsAdapter) rows.getAdapter();
        // The new item is checked, so binding it at position 1 turns the recycled switch on; the
        // following asserts show that neither item 0 nor its preference followed.
        adapter.settings.add(new SettingItem("other", "SP_other", true));
        adapter.onBindViewHolder((SettingsAdapter.SettingViewHolder) rows.getChildViewHolder(row(rows, 0)), 1);
        assertFalse(adapter.settings.get(0).checked);
        assertFalse(new PrefsStore(app).getBoolean("SP_displaySecureFolder", true));

        VideoListFragment list = openLocalList();
        // The empty list is only meaningful once the LiveData has delivered, because videos starts
        // out empty anyway.
        TestSupport.idleUntil(() -> list.videosLiveData.getValue() != null);
        assertEquals(0, list.videos.size());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.imageView_emptyView).getVisibility());
    }

    // --- the screens and the device ---

    /** Opens the main screen as a returning user (not yet registered) and gives its first tab. */
    private VideoListFragment openLocalList() {
        PrefsStore prefs = new PrefsStore(app);
        // Marking the first run done and the anonymous registration already attempted keeps
        // MainActivity from running either flow at start-up.
        prefs.putBoolean("SP_isFirstTime", false);
        prefs.putBoolean("SP_randomRegisterBefore", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Tab 0 of the pager is the local video list.
        return (VideoListFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /** Goes from the album entry through the notice to the picker, which answers with the uri. */
    private void pick(VideoListFragment list, Uri picked) {
        list.albumLayout.performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The notice's positive button leads to the picker; its intent is taken from the shadow
        // and answered as if the user chose the uri.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** A file in the app's videos folder, with the duration and frame that the media framework reads from it. */
    private File appVideo(String name, long modified) throws Exception {
        File file = new File(app.getFilesDir(), "videos/" + name);
        file.getParentFile().mkdirs();
        // The content is 2048 zero bytes, which is what the size label in the list is computed
        // from.
        Files.write(file.toPath(), new byte[2048]);
        file.setLastModified(modified * 1000);
        // The shadow retriever keys metadata and frames by path, so the app must open the file by
        // exactly this path to see the 3000 ms duration and the 4x4 thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** A video on the device: a file outside the app and its MediaStore row. */
    private Uri deviceVideo(String name, long dateAdded) throws Exception {
        File file = device.newFile();
        // Writing the name as content gives every device video different bytes, so the byte
        // comparisons tell copies apart.
        Files.write(file.toPath(), name.getBytes());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Video.Media.DURATION, 5000);
        row.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        row.put(MediaStore.Video.Media.DATA, file.getPath());
        // The provider returns the table uri with the new row id appended, which later resolves
        // back to this row.
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    private byte[] bytes(Uri uri) throws Exception {
        return app.getContentResolver().openInputStream(uri).readAllBytes();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the dialog delivers the click and its dismissal through the main looper. */
    static void clickButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void clickItem(int position) {
        // The item is clicked with no view, passing the position as the id too; that is enough for
        // the dialog's item listener.
        dialog().getListView().performItemClick(null, position, position);
    }

    /** Runs the main looper until the list has laid out exactly n rows. */
    static void showRows(RecyclerView rows, int n) {
        // All three checks are needed: the adapter count alone can be reached before layout, and
        // child views can be stale while updates are pending.
        TestSupport.idleUntil(() -> rows.getAdapter().getItemCount() == n && !rows.hasPendingAdapterUpdates() && rows.getChildCount() == n);
    }

    static View row(RecyclerView rows, int position) {
        // Returns null for a position that is not laid out, so callers wait with showRows first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The device's media store as the app reads it: rows in SQLite, each file opened from its _data path. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives as long as the provider.
            db = SQLiteDatabase.create(null);
            // The column names are those of the MediaStore.Video.Media constants, so the app's
            // projections and sort orders work unchanged.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, duration INTEGER, date_added INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A uri ending in digits names one row: its id replaces any selection, so
            // ".../media/2" queries "_id = ?" with "2". Other uris pass the caller's selection and
            // sort order through.
            boolean one = uri.getLastPathSegment().matches("\\d+");
            return db.query("video", projection, one ? "_id = ?" : selection, one ? new String[]{uri.getLastPathSegment()} : args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A file is opened by looking up its row's _data path; an unknown id leaves the cursor
            // empty and moveToFirst returns false.
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                cursor.moveToFirst();
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
