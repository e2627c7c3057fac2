/*
 * Loads a first-frame thumbnail for one video in the background and pushes it into a list adapter.
 * doInBackground reuses a PNG cached in cacheDir when one exists. Otherwise it grabs a frame with
 * MediaMetadataRetriever and writes it to the cache. onPostExecute runs on the UI thread, stores a
 * non-null bitmap on the VideoItem and refreshes that row.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import app.video.list.VideoAdapter;
import app.model.VideoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ThumbnailTask extends AsyncTask<File, Void, Bitmap> {
    public final File videoFile;
    public final app.video.list.VideoAdapter adapter;
    public final VideoItem videoItem;
    public final File cacheDir;

    public ThumbnailTask(File videoFile, VideoItem videoItem, app.video.list.VideoAdapter adapter, File cacheDir) {
        this.videoFile = videoFile;
        this.videoItem = videoItem;
        this.adapter = adapter;
        this.cacheDir = cacheDir;
    }

    /**
     * Write errors are logged and swallowed, so a failed cache write still lets the bitmap be
     * shown. The quality argument has no effect for PNG.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("XTAG", "Failed to save thumbnail to cache: " + file.getAbsolutePath(), e);
        }
    }

    @Override
    public final Bitmap doInBackground(File... files) {
        String filePath = videoFile.getAbsolutePath();
        File thumbnailFile = new File(cacheDir, videoFile.getName() + ".png");
        Bitmap bitmap = null;

        if (thumbnailFile.exists()) {
            // decodeFile returns null for an unreadable cache file, and a null result leaves the
            // item unchanged.
            bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                // Takes the sync frame closest to time 0, which avoids decoding up to an exact
                // timestamp.
                bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bitmap != null) {
                    saveBitmap(bitmap, thumbnailFile);
                }
            } catch (IllegalArgumentException e) {
                Log.e("XTAG", "Unable to retrieve thumbnail: " + filePath, e);
            } catch (RuntimeException e) {
                Log.e("XTAG", "Unable to retrieve thumbnail: " + filePath, e);
            } catch (Exception e) {
                Log.e("XTAG", "Unable to retrieve thumbnail: " + filePath, e);
            } finally {
                try {
                    // release is called whether or not the frame grab succeeded. The catch is
                    // needed because release declares IOException.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Bitmap thumbnail) {
        if (thumbnail != null) {
            videoItem.thumbnail = thumbnail;
            // The row is located by the item's index in adapter.videos at the time the result is
            // delivered.
            adapter.notifyItemChanged(adapter.videos.indexOf(videoItem));
        }
    }
}
