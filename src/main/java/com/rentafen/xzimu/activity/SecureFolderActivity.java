/*
 * Lists the secure folder's videos with an empty-state image, tap-to-play and a long-press menu to
 * move a video out or delete it. onCreate wires the toolbar and a RecyclerView whose VideoAdapter
 * shares this activity's videos list. It also registers a FolderEventListener on a lifecycle-bound
 * LiveData and makes a thumbnails folder in the cache directory. Each onResume starts a background
 * thread running a DispatchRunnable given this activity, and the adapter calls back into
 * onVideoClick and onVideoLongClick.
 */
package com.rentafen.xzimu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.R;

import app.video.list.VideoAdapter;
import app.ui.callbacks.FileActionDialogListener;
import app.model.VideoItem;
import ui.secure.FolderEventListener;
import app.tasks.DispatchRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecureFolderActivity extends AppCompatActivity implements VideoAdapter.VideoListener {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Observed in onCreate with this activity as lifecycle owner, so the observer gets values only
     * while the activity is at least started and is removed on destroy.
     */
    public MutableLiveData<List<VideoItem>> videoLiveData;
    public RecyclerView recyclerView;
    /**
     * The same list instance the adapter is built with; updateEmptyView reads its size.
     */
    public ArrayList videos;
    public VideoAdapter adapter;
    public File thumbnailDir;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_folder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.video_secure_folder));
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view_videos);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        videos = new ArrayList();
        adapter = new VideoAdapter(videos, this);
        recyclerView.setAdapter(adapter);

        videoLiveData = new MutableLiveData<>();
        videoLiveData.observe(this, new FolderEventListener(this));

        // Kept under the cache directory, which the system may clear, so it is recreated on any
        // later onCreate if missing.
        thumbnailDir = new File(getCacheDir(), "thumbnails");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A new thread is started on every resume, so leaving and returning quickly can leave
        // several running at once.
        Thread thread = new Thread(new DispatchRunnable(this, 2, this));
        thread.start();
    }

    /**
     * Must be called after the list changes, because it reads only the current size: 0 items shows
     * the image, any other count hides it.
     */
    public final void updateEmptyView() {
        View emptyView = findViewById(R.id.imageView_emptyView);
        emptyView.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE); // 8 = View.GONE, 0 = View.VISIBLE

    }

    @Override
    public final void onVideoClick(Uri uri, String videoName, boolean isSecureItem, boolean isExternalUri) {
        // When isExternalUri is true, the click does nothing here.
        if (!isExternalUri) {
            // isSecureItem is not used; PlayActivity receives only the URI as a string and the
            // display name.
            Intent playIntent = new Intent(this, PlayActivity.class);
            // Getting the URI as String
            playIntent.putExtra("video_uri", uri.toString());
            playIntent.putExtra("video_name", videoName);

            startActivity(playIntent);
        }

    }

    @Override
    public final void onVideoLongClick(int position, boolean isSecureItem) {
        // Define the options for the context menu
        CharSequence[] options = { getString(R.string.video_action_move_out), getString(R.string.video_action_delete) };

        // Create an AlertDialog to show the context menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.video_action_title));
        // Item index 0 is move out and 1 is delete, following the order of the options array; the
        // listener also gets the pressed position.
        builder.setItems(options, new FileActionDialogListener(this, position, 0));
        builder.show();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow is routed to the back dispatcher so it behaves the same as the
        // system back action.
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
