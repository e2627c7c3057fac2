/*
 * Shows the user's local video list and routes its clicks. onCreateView builds the views, binds
 * the adapter to the shared videos list, creates the thumbnail cache folder and registers the
 * picker launcher. onResume starts a background task and a status request. Taps and long presses
 * check login through LoginManager, then open playback, the password screen, Wi-Fi import or the
 * picker, or hand the row to VideoActionListener. Helper classes in this package hold the fragment
 * and edit videos, adapter and progressDialog directly, so those public fields are shared state.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import app.audio.PrefsStore;
import app.model.VideoItem;
import app.tasks.TaskRunnable;
import app.ui.PhoneLoginDialog;
import app.ui.ProgressDialogFragment;
import app.ui.callbacks.VipProductListCallback;
import app.video.list.VideoAdapter;
import ui.secure.FolderEventListener;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PasswordActivity;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WifiActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, VideoAdapter.VideoListener {

    /**
     * This is the empty-view threshold used when "SP_displaySecureFolder" is off. updateEmptyView
     * uses 1 when it is on.
     */
    public static final int DEFAULT_FLAG = 0;


    /**
     * After any change to this list, call adapter.notifyDataSetChanged() and updateEmptyView(), as the callers here
     * do.
     */
    public ArrayList videos;
    /**
     * The adapter is built in onCreateView over the same videos list object, so edits to that list
     * show up after notifyDataSetChanged.
     */
    public VideoAdapter adapter;
    /**
     * In onCreateView this is observed by a VipProductListCallback bound to this fragment, under
     * the view lifecycle owner.
     */
    public MutableLiveData<List<VideoItem>> videosLiveData;
    /**
     * This is the "thumbnails" folder in the app cache directory, created in onCreateView if it is
     * missing.
     */
    public File thumbnailDir;

    /**
     * It is registered in onCreateView and delivers the picker's result to FolderEventListener.
     * pickVideo relies on it being set.
     */
    public ActivityResultLauncher<Intent> pickLauncher;

    public PrefsStore prefs;
    /**
     * MoveConfirmListener sets this while a move runs, and DismissProgressRunnable dismisses it
     * and sets it back to null.
     */
    public ProgressDialogFragment progressDialog;
    public RecyclerView recyclerView;
    public Button importButton;
    public RelativeLayout albumLayout;
    public ImageView albumIcon;

    @Override
    public final void onResume()
    {
        super.onResume();

        // Each resume starts TaskRunnable mode 3 with the context on a new thread. Nothing here
        // waits for it to finish.
        new Thread(new TaskRunnable(this, 3, getContext())).start();

        LoginManager loginManager = LoginManager.getInstance();
        FragmentActivity activity = getActivity();
        NoOpCallback callback = new NoOpCallback();
        // getActivity() is null while detached, and the status request is skipped then.
        if (activity != null) {
            // The reply goes through AuthResponseHandler with LoginManager, and NoOpCallback
            // discards the success or failure result.
            ApiClient.sendRequest(activity, "/user/updateStatus", null, new AuthResponseHandler(loginManager, callback));
        }
    }

    /**
     * Queries the content resolver for the uri and reads OpenableColumns.DISPLAY_NAME from the
     * first row. It returns null when the query returns no cursor or no rows, and it closes the
     * cursor in both of the branches that receive one.
     */
    public final String getDisplayName(Uri uri) {
        String displayName = null;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            displayName = cursor.getString(displayNameIndex);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return displayName;
    }

    public final void pickVideo()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        // EXTRA_ALLOW_MULTIPLE set to false limits the picker to a single file.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); // 设置是否允许多选文件

        // This uses the launcher registered in onCreateView, so it must not be called before the
        // view has been created.
        pickLauncher.launch(intent);
    }


    public final void updateEmptyView() {
        // getView() is null before onCreateView and after the view is destroyed, so this method
        // must only run while the view exists.
        View imageView = getView().findViewById(R.id.imageView_emptyView);
        View textView = getView().findViewById(R.id.textView_emptyText);
        // With the pref on (the default), the empty view shows for up to one item; with it off,
        // only at zero. Example: pref on and 1 video gives visible; 2 videos gives gone.
        boolean showSecureFolderView = prefs.getBoolean("SP_displaySecureFolder", true);
        int flag;
        if (showSecureFolderView) {
            flag = 1;
        } else {
            flag = DEFAULT_FLAG;
        }
        int visibility;
        int count = videos.size();
        if (count <= flag) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        imageView.setVisibility(visibility);
        textView.setVisibility(visibility);
    }


    /**
     * Order of checks: a logged-out user only gets the login dialog. For a logged-in user, saved
     * items open PasswordActivity without the uri, unsaved non-folder items open PlayActivity with
     * the uri as a string and the name, and unsaved folders do nothing.
     */
    @SuppressLint("SuspiciousIndentation")
    @Override
    public final void onVideoClick(Uri videoUri, String videoName , boolean isSaved, boolean isFolder) {
        LoginManager loginManager = LoginManager.getInstance();
        if (!loginManager.isLoggedIn())
        {
            PhoneLoginDialog loginDialog = new PhoneLoginDialog(getActivity(), new PlayLoginCallback());
            loginDialog.show();
        }
        else
        {
            if (isSaved)
            {
                Intent intent = new Intent(getActivity(), PasswordActivity.class);
                startActivity(intent);
            }
            else if (!isFolder)
            {
                Intent intent = new Intent(getActivity(), PlayActivity.class);
                intent.putExtra("video_uri", videoUri.toString());
                intent.putExtra("video_name", videoName);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onVideoLongClick(int position, boolean isSaved) {
        // Saved items get no long-press menu.
        if (isSaved) {
            return;
        }

        // The menu order matters: VideoActionListener treats item 0 as move and item 1 as delete.
        CharSequence[] options =
        {
            getString(R.string.video_action_move),
            getString(R.string.video_action_delete)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String video_action_title = getString(R.string.video_action_title);
        builder.setTitle(video_action_title);

        VideoActionListener listener = new VideoActionListener(this, position, 0);
        builder.setItems(options, listener);

        builder.show();
    }

    @Override
    public final void onClick(View view) {

        // Both views are compared by identity against the references stored in onCreateView. Any
        // other view that uses this listener is ignored.
        if (view == importButton) {
            Intent intent = new Intent(getActivity(), WifiActivity.class);
            startActivity(intent);
        }
        else if (view == albumLayout) {
            LoginManager loginManager = LoginManager.getInstance();
            if (!loginManager.isLoggedIn())
            {
                PhoneLoginDialog loginDialog = new PhoneLoginDialog(getActivity(), new AlbumLoginCallback());
                loginDialog.show();
            }
            else
            {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
                // The first three logged-in taps show the explanatory dialog, and later taps go
                // straight to the picker. For example, stored counts 0, 1 and 2 each show the
                // dialog and save 1, 2 and 3, and the fourth tap reads 3 and calls pickVideo. A
                // tap counts as soon as the dialog is shown, whichever button is then pressed.
                int callCount = sharedPreferences.getInt("SP_alertDialogCount", 0);
                if (callCount < 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.filesystem_return_title);
                    String filesystem_return_message = getString(R.string.filesystem_return_message);
                    builder.setMessage(filesystem_return_message);
                    String filesystem_return_continue = getString(R.string.filesystem_return_continue);
                    ImportClickListener listener = new ImportClickListener(this);
                    builder.setPositiveButton(filesystem_return_continue, listener);
                    String filesystem_return_cancel = getString(R.string.filesystem_return_cancel);
                    DismissClickListener cancelListener = new DismissClickListener();
                    builder.setNegativeButton(filesystem_return_cancel, cancelListener);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    callCount++;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("SP_alertDialogCount", callCount);
                    // apply() writes to disk in the background, while the in-memory preferences
                    // update at once, so the next tap already reads the new count.
                    editor.apply();
                } else {
                    pickVideo();
                }
            }
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with attachToRoot set to false leaves attaching the view to the fragment
        // framework.
        View rootView = inflater.inflate(R.layout.fragment_videolist, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_videos);

        // 取出toolbar，设置标题
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        String tab_local_video = getString(R.string.tab_local_video);
        toolbar.setTitle(tab_local_video);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // A new list is created each time the view is built, and the adapter and helper classes
        // share this one instance.
        videos = new ArrayList();
        adapter = new VideoAdapter(videos, this);
        recyclerView.setAdapter(adapter);

        importButton = rootView.findViewById(R.id.button_import);
        albumLayout = rootView.findViewById(R.id.layout_go_to_album);
        albumIcon = rootView.findViewById(R.id.imageView_albumIcon);

        albumLayout.setOnClickListener(this);
        importButton.setOnClickListener(this);

        int darkColor = getActivity().getColor(R.color.dark);
        PorterDuff.Mode srcIn = PorterDuff.Mode.SRC_IN;
        albumIcon.setColorFilter(darkColor, srcIn);

        videosLiveData = new MutableLiveData<>();
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        VipProductListCallback vipProductListCallback = new VipProductListCallback(this);
        // Binding to the view lifecycle removes the observer when the view is destroyed, so a
        // rebuilt view does not get a duplicate observer.
        videosLiveData.observe(viewLifecycleOwner, vipProductListCallback);

        File cacheDir = this.getContext().getCacheDir();
        this.thumbnailDir = new File(cacheDir, "thumbnails");

        if (!this.thumbnailDir.exists()) {
            this.thumbnailDir.mkdirs();
        }

        // prefs must be set before updateEmptyView runs, because that method reads
        // "SP_displaySecureFolder" through it.
        prefs = new PrefsStore(getActivity());

        FolderEventListener folderEventListener = new FolderEventListener(this);
        // The result of the picker launched by pickVideo is delivered to FolderEventListener for
        // this fragment.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), folderEventListener);

        return rootView;
    }
}
