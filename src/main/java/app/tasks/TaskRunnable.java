package app.tasks;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.audio.MediaUtils;
import app.audio.ThumbnailTask;
import app.model.VideoItem;
import app.ui.callbacks.FileModifiedComparator;
import app.fragment.DismissProgressRunnable;
import app.fragment.VideoListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Background work of the local video list, run on its own thread. Kind 3 loads the list from the
 * app's videos folder (payload: a Context); kind 4 plays a picked video from a temporary copy
 * (payload: its Uri).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                VideoListFragment fragment = (VideoListFragment) target;
                Context context = (Context) payload;
                ArrayList<VideoItem> videoList = new ArrayList<>();
                // The secure folder entry leads the list while the setting shows it.
                if (fragment.prefs.getBoolean("SP_displaySecureFolder", true)) {
                    File secureDir = new File(context.getFilesDir(), "secure_videos");
                    videoList.add(new VideoItem(secureDir.getName(), "", Uri.fromFile(secureDir), null, true, false));
                }
                File videosDir = new File(context.getFilesDir(), "videos");
                File[] files = videosDir.listFiles();
                if (files != null) {
                    // Newest first.
                    Arrays.sort(files, new FileModifiedComparator(1));
                    for (File file : files) {
                        if (file.isFile()) {
                            String videoInfo = MediaUtils.formatFileSize(file);
                            // Files that are not videos are listed as not playable, with no
                            // thumbnail.
                            if (MediaUtils.isVideoFile(file)) {
                                videoInfo = MediaUtils.getVideoDuration(file.getAbsolutePath()) + "  |  " + videoInfo;
                                VideoItem videoItem = new VideoItem(file.getName(), videoInfo, Uri.fromFile(file), null, false, false);
                                videoList.add(videoItem);
                                new ThumbnailTask(file, videoItem, fragment.adapter, fragment.thumbnailDir).execute();
                            } else {
                                videoList.add(new VideoItem(file.getName(), "不可播放" + "  |  " + videoInfo, Uri.fromFile(file), null, false, true));
                            }
                        }
                    }
                }
                fragment.videosLiveData.postValue(videoList);
                break;
            }

            default: {
                VideoListFragment fragment = (VideoListFragment) target;
                Uri uri = (Uri) payload;
                FragmentActivity activity = fragment.getActivity();
                if (activity == null) {
                    break;
                }
                // The player reads a file path, so the picked video plays from a temporary copy in
                // the cache's videos folder (MainActivity clears it at start). The name lookup and
                // the copy query the content provider, so they run here and not on the main
                // thread; the progress dialog closes before the player opens.
                try {
                    String name = fragment.getDisplayName(uri);
                    File tempDir = new File(activity.getCacheDir(), "videos");
                    tempDir.mkdirs();
                    File tempFile = new File(tempDir, new File(name).getName());
                    try (InputStream in = activity.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[1024 * 1024];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    activity.runOnUiThread(new DismissProgressRunnable(fragment, 0));
                    activity.runOnUiThread(() -> fragment.onVideoClick(Uri.fromFile(tempFile), name, false, false));
                } catch (Exception e) {
                    activity.runOnUiThread(new DismissProgressRunnable(fragment, 1));
                }
                break;
            }
        }
    }
}
