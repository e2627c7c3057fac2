/*
 * Runs one task chosen by an integer kind, casting the untyped target and payload to the types
 * that kind expects. Kind 2 scans a private secure_videos folder and posts VideoItem rows to the
 * activity's LiveData. Kind 3 copies a content URI into the app's videos folder and reports the
 * outcome on the UI thread. Kind 4 opens the player with a downloaded audio track. Kind 5 and
 * every other kind report an error with code 999 to an API callback. Passing objects that do not
 * match the kind causes a ClassCastException when run.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.callbacks.FileModifiedComparator;
import app.audio.ApiClient;
import app.audio.AudioDownloader;
import app.audio.MediaUtils;
import app.audio.NetworkManager;
import app.audio.ThumbnailTask;
import app.model.VideoItem;
import app.fragment.CallbackWrapper;
import app.fragment.DismissProgressRunnable;
import app.fragment.VideoListFragment;

import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.SecureFolderActivity;

import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

// Runs one of several tasks; kind selects the task, target and payload are its inputs.
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the branch in run; 2 to 5 have their own cases and every other value, including 0
     * and 1, falls to the IOException error branch.
     */
    public final int kind;
    /**
     * Object the chosen task acts on: a SecureFolderActivity, VideoListFragment, AudioDownloader
     * or ApiClient.ApiCallback, depending on kind.
     */
    public final Object target;
    /**
     * Input for the task, matched to kind the same way: a Context, a Uri, an audio path String, an
     * okhttp Response or an IOException.
     */
    public final Object payload;

    /**
     * Takes target before kind, unlike the field order, so callers must pass arguments as (target,
     * kind, payload).
     */
    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                SecureFolderActivity activity = (SecureFolderActivity) this.target;
                Context context = (Context) this.payload;
                // Throws NullPointerException here if the target is null, before any file is read.
                activity.getClass();
                ArrayList<VideoItem> videoList = new ArrayList<>();
                // If this folder is missing or is not a directory, the loop is skipped and an
                // empty list is still posted.
                File secureVideosDir = new File(context.getFilesDir(), "secure_videos");
                if (secureVideosDir.exists() && secureVideosDir.isDirectory()) {
                    File[] files = secureVideosDir.listFiles();
                    Arrays.sort(files, new FileModifiedComparator(0));
                    for (File file : files) {
                        if (file.isFile()) {
                            String videoPath = file.getAbsolutePath();
                            String videoName = file.getName();
                            VideoItem videoItem;
                            // The size text is computed for every file, and for playable videos
                            // the duration is put in front, joined by two spaces, a bar and two
                            // spaces.
                            String videoInfo = MediaUtils.formatFileSize(new File(videoPath));
                            if (MediaUtils.isVideoFile(file)) {
                                String videoDuration = MediaUtils.getVideoDuration(videoPath);
                                videoInfo = videoDuration + "  |  " + videoInfo;
                                videoItem = new VideoItem(videoName, videoInfo, Uri.fromFile(file), null, false, false);
                                videoList.add(videoItem);
                                // Each playable video starts its own ThumbnailTask with the
                                // activity's adapter and thumbnail folder.
                                new ThumbnailTask(file, videoItem, activity.adapter, activity.thumbnailDir).execute();
                            } else {
                                // Files that are not videos are still listed, labelled as
                                // unplayable with the final flag set to true, and they get no
                                // thumbnail.
                                videoItem = new VideoItem(videoName, "不可播放" + "  |  " + videoInfo, Uri.fromFile(file), null, false, true);
                                videoList.add(videoItem);
                            }
                        }
                    }
                }
                // postValue hands the list to LiveData from any thread, and observers receive it
                // on the main thread.
                activity.videoLiveData.postValue(videoList);
                break;


            case 3:
                VideoListFragment fragment = (VideoListFragment) this.target;
                Uri uri = (Uri) this.payload;
                fragment.getClass();
                try {
                    String fileName = fragment.getDisplayName(uri);
                    File targetDir = new File(fragment.getContext().getFilesDir(), "videos");
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    File targetFile = new File(targetDir, fileName);
                    String targetDirPath = targetDir.getCanonicalPath() + File.separator;
                    // The check rejects names that resolve outside the videos folder. A display
                    // name like "../x" canonicalises to the files folder and fails the prefix
                    // test. The trailing separator also stops a sibling such as videos2 from
                    // passing.
                    if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    try (InputStream is = fragment.getActivity().getContentResolver().openInputStream(uri);
                         FileOutputStream fos = new FileOutputStream(targetFile)) {
                        // The copy moves data in 1 MiB chunks and writes only bytesRead bytes from
                        // each read. Both streams close automatically, even on failure.
                        byte[] buffer = new byte[1024 * 1024];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                    // On success, ActionRunnable kind 11 goes to the UI thread. Any exception,
                    // including the rejected name above, runs DismissProgressRunnable with the
                    // fragment instead.
                    fragment.getActivity().runOnUiThread(new ActionRunnable(11, fragment));
                } catch (Exception e) {
                    fragment.getActivity().runOnUiThread(new DismissProgressRunnable(fragment, 1));
                }
                break;


            case 4:
                AudioDownloader downloader = (AudioDownloader) this.target;
                String audioPath = (String) this.payload;
                AudioDownloader.DownloadListener listener = downloader.listener;
                // Without a listener nothing happens, and the progress bar is left as it was.
                if (listener != null) {
                    // The code assumes the listener is a CallbackWrapper and reaches the host
                    // fragment through the wrapped download callback's outer object.
                    CallbackWrapper callbackWrapper = (CallbackWrapper) listener;
                    callbackWrapper.callback.outer.fragment.progressBar.setVisibility(View.GONE);
                    NetworkManager.DownloadCallback downloadCallback = callbackWrapper.callback;
                    Fragment hostFragment = downloadCallback.outer.fragment;
                    String videoUrl = downloadCallback.capturedUrl;
                    hostFragment.getClass();
                    Uri videoUri = Uri.parse(videoUrl);
                    Intent intent = new Intent(hostFragment.getActivity(), PlayActivity.class);
                    Log.e("XTAG", "urlWithAudio: " + videoUrl);
                    Log.e("XTAG", "urlWithAudio: " + audioPath);
                    // The player receives the video URL as a string, an empty name, a network flag
                    // and the downloaded audio path.
                    intent.putExtra("video_uri", videoUri.toString());
                    intent.putExtra("video_name", "");
                    intent.putExtra("network_video", true);
                    intent.putExtra("audio_path", audioPath);
                    hostFragment.startActivity(intent);
                }
                break;


            case 5:
                ApiClient.ApiCallback apiCallback = (ApiClient.ApiCallback) this.target;
                Response response = (Response) this.payload;
                // Both error paths report code 999; here the message carries the response's code.
                apiCallback.onError(999, "Unexpected response code: " + response.code());
                break;

            default:
                // Every kind not listed above lands here, so its payload must be an IOException,
                // whose message becomes the error text with code 999.
                ApiClient.ApiCallback callback = (ApiClient.ApiCallback) this.target;
                IOException ex = (IOException) this.payload;
                callback.onError(999, ex.getMessage());
                break;
        }
    }

}
