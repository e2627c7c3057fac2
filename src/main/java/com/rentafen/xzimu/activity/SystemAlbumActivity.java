/*
 * Lists the device's videos from MediaStore, newest first, and lets a logged-in user play one or
 * copy it from a long-press menu. Storage access is requested in onCreate: all-files access from
 * API 30, read and write permissions below it. LoadVideosTask queries MediaStore off the main
 * thread, then on the main thread refills the list the adapter shares and switches between the
 * empty image and the list. MoveFileTask copies a content URI's bytes into a target folder and
 * logs the outcome.
 */
package com.rentafen.xzimu.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.video.list.VideoAdapter;
import app.ui.callbacks.FileActionDialogListener;
import app.ui.callbacks.DismissDialogListener;
import app.ui.callbacks.PermissionDialogListener;
import app.ui.PhoneLoginDialog;
import app.model.VideoItem;
import app.audio.LoginManager;
import app.audio.MediaUtils;

public class SystemAlbumActivity extends AppCompatActivity implements VideoAdapter.VideoListener {
    public static final int DEFAULT_VALUE = 0;

    public RecyclerView recyclerView;
    public ArrayList<VideoItem> videos;
    public ImageView emptyView;
    public VideoAdapter adapter;
    /**
     * Set in onCreate; onVideoClick checks it on every tap.
     */
    public LoginManager loginManager;

    public SystemAlbumActivity() {
        // Created here so the list already exists when onCreate hands it to the adapter; later
        // loads refill this same instance.
        videos = new ArrayList<>();

    }

    @Override
    public final void onVideoClick(Uri uri, String videoName, boolean isSecureItem, boolean isExternalUri) {
        // Without a login, a PhoneLoginDialog is shown whose success callback does nothing, so the
        // user must tap the video again after logging in.
        if (!loginManager.isLoggedIn()) {
            PhoneLoginDialog dialog = new PhoneLoginDialog(this, new NoOpPermissionCallback());
            dialog.show();
            return;
        }

        // When isExternalUri is true, the click is ignored.
        if (!isExternalUri) {
            // isSecureItem is ignored; only the URI string and the name reach PlayActivity.
            Intent playIntent = new Intent(this, PlayActivity.class);
            // Pass the URI as a String
            playIntent.putExtra("video_uri", uri.toString());
            playIntent.putExtra("video_name", videoName);

            startActivity(playIntent);
        }
    }

    @Override
    public final void onVideoLongClick(int position, boolean isSecureItem) {
        // Define the options for the context menu
        CharSequence[] options = {
                getString(R.string.video_action_copy)
        };

        // Create an AlertDialog to show the context menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.video_action_title));
        // The single option, copy, sits at index 0 of the items array.
        builder.setItems(options, new FileActionDialogListener(this, position, 2));
        builder.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_album);

        Toolbar toolbar = (Toolbar)   this.findViewById(R.id.album_video_toolbar);
        toolbar.setTitle(this.getString(R.string.video_album_title));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.recyclerView = (RecyclerView)   this.findViewById(R.id.album_video_recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new VideoAdapter(this.videos, this);
        this.recyclerView.setAdapter(this.adapter);
        this.emptyView = (ImageView)   this.findViewById(R.id.album_video_empty_view);
        this.loginManager = LoginManager.getInstance();

        int apiLevel = Build.VERSION.SDK_INT;  // 使用 android.os.Build 获取 SDK 版本

        // From API 30 a dialog asks for all-files access and nothing is loaded here, because
        // onResume does the loading. Below 30 a load starts here only when both read and write are
        // already granted.
        if (apiLevel >= 30) {
            // 执行 SDK 30 及以上的代码
            if (apiLevel >= 30 && !Environment.isExternalStorageManager()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.album_manage_permission_title));
                builder.setMessage(this.getString(R.string.album_manage_permission_message));
                builder.setPositiveButton(this.getString(R.string.album_manage_allow), new PermissionDialogListener(this, 1));
                builder.setNegativeButton(this.getString(R.string.album_manage_cancel), new DismissDialogListener(1));
                // Not cancelable by back or an outside touch, so one of the two buttons must close
                // it.
                builder.setCancelable(false);
                builder.show();
            }
        } else {
            // 执行 SDK 30 以下的代码
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                (new LoadVideosTask()).execute(new Void[0]);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.storage_permission_title));
                builder.setMessage(this.getString(R.string.storage_permission_message));
                builder.setPositiveButton(this.getString(R.string.allow_permission), new PermissionDialogListener(this, 0));
                builder.setNegativeButton(this.getString(R.string.deny_permission), new DismissDialogListener(0));
                builder.setCancelable(false);
                builder.show();
            }
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this request code is handled, and only the first grant result is checked, so videos
        // load whenever the first permission in the request was granted.
        if (requestCode == 123456) {
            if (grantResults.length > DEFAULT_VALUE && grantResults[DEFAULT_VALUE] == PackageManager.PERMISSION_GRANTED) {
                (new LoadVideosTask()).execute(new Void[0]);
            } else {
                // On refusal nothing else happens, and the list keeps whatever it already showed.
                Log.e("XTAG", "Storage permission denied.");
            }
        }

    }

    @Override
    public final void onResume() {
        // onResume also loads, so a first start with permissions already granted runs two tasks;
        // whichever finishes last sets the list. Below API 30 it waits for the read permission.
        super.onResume();

        // The condition does not consult isExternalStorageManager, so from API 30 a load starts on
        // every resume whatever the dialog outcome was.
        if (Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            (new LoadVideosTask()).execute(new Void[0]);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            this.getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public final class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        public final List<VideoItem> doInBackground(Void... params) {
            ArrayList<VideoItem> videos = new ArrayList<>();
            ContentResolver contentResolver = SystemAlbumActivity.this.getContentResolver();
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{"_id", "_display_name", "duration"};
            // Only id, display name and duration are read, sorted by date_added descending so the
            // newest videos come first.
            Cursor cursor = contentResolver.query(uri, projection, null, null, "date_added DESC");
            // A null cursor and an empty one both return an empty list, which onPostExecute turns
            // into the empty-state image.
            if (cursor == null) {
                Log.e("XTAG", "cursor is null");
            } else if (cursor.getCount() == 0) {
                Log.e("XTAG", "No videos found.");
                cursor.close();
            } else {
                while(cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                    long durationMillis = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                    // Appends the row id to the collection URI; for example, id 42 gives the
                    // external video content URI ending in /42, which is the URI later sent to
                    // PlayActivity.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    // The thumbnail is fetched per row on this thread and may
                    // be null.
                    Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);

                    String formattedDuration = MediaUtils.formatDuration(durationMillis);

                    // Items keep cursor order, so the list shows the newest first.
                    videos.add(new VideoItem(name, formattedDuration, contentUri, thumb, false, false));
                }

                cursor.close();
            }

            return videos;
        }

        @Override
        public final void onPostExecute(List<VideoItem> videos) {
            // The list object is kept and refilled in place, then the adapter, which was built
            // with this same object, is told the whole data set changed.
            SystemAlbumActivity.this.videos.clear();
            SystemAlbumActivity.this.videos.addAll(videos);
            SystemAlbumActivity.this.adapter.notifyDataSetChanged();
            // After every load exactly one of the empty image and the list is visible.
            if (SystemAlbumActivity.this.videos.isEmpty()) {
                SystemAlbumActivity.this.emptyView.setVisibility(View.VISIBLE);
                SystemAlbumActivity.this.recyclerView.setVisibility(View.GONE);
            } else {
                SystemAlbumActivity.this.emptyView.setVisibility(View.GONE);
                SystemAlbumActivity.this.recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Copies the file behind sourceUri into targetDir under the name MediaUtils reports, and
     * leaves the source in place. It returns true only when the whole copy finished; a null
     * stream, a null name, a folder that cannot be created or any exception gives false.
     */
    public final class MoveFileTask extends AsyncTask<Void, Void, Boolean> {

        public Uri sourceUri;
        public String targetDir;

        public MoveFileTask(Uri sourceUri, String targetDir) {
            this.sourceUri = sourceUri;
            this.targetDir = targetDir;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Context contextRef = SystemAlbumActivity.this;

            boolean result = false;
            try {
                ContentResolver contentResolver = contextRef.getContentResolver();

                // The input stream here and the output stream below are opened in
                // try-with-resources, so both are closed even when a read or write throws.
                try (InputStream inputStream = contentResolver.openInputStream(sourceUri)) {
                    if (inputStream != null) {
                        String fileName = MediaUtils.getFileName(contentResolver, sourceUri);
                        if (fileName != null) {
                            File targetFolder = new File(targetDir);
                            // An existing folder is used as is; otherwise mkdirs must succeed or
                            // the result stays false.
                            if (targetFolder.exists() || targetFolder.mkdirs()) {
                                File targetFile = new File(targetFolder, fileName);

                                // FileOutputStream truncates an existing file of the same name, so
                                // copying the same video again overwrites the earlier copy.
                                try (OutputStream outputStream = new FileOutputStream(targetFile)) {
                                    byte[] buffer = new byte[1024];
                                    int bytesRead;
                                    // Copies in 1024-byte chunks until read returns -1; for
                                    // example, a 2,500-byte file may arrive as reads of 1024, 1024
                                    // and 452 bytes.
                                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                    return result;
                }
            } catch (Exception e) {
                // Any exception, such as a source that cannot be opened or a failed write, is
                // printed and reported as false.
                e.printStackTrace();
                return false;
            }
        }


        @Override
        public final void onPostExecute(Boolean success) {
            // The outcome is only logged, at error level in both cases; nothing is shown to the
            // user.
            String message = success ? "File moved successfully." : "File move failed.";
            Log.e("MoveFileTask", message);
        }
    }
}
