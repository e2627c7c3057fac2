/*
 * Runs when an FFmpeg session ends. If the session returned code 0 and the file at path exists, it
 * decodes that file to a bitmap. It then hands the bitmap to the main thread, where an
 * ImageUpdateRunnable shows it in the holder's thumbnail.
 */
package app.video.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

public final class CacheLoadCallback implements FFmpegSessionCompleteCallback {
    public final String path;
    public final UrlAdapter.UrlViewHolder holder;

    public CacheLoadCallback(String path, UrlAdapter.UrlViewHolder holder) {
        this.path = path;
        this.holder = holder;
    }

    @Override
    public final void apply(FFmpegSession session) {
        String path = this.path;
        UrlAdapter.UrlViewHolder holder = this.holder;
        // A null return code counts as a failure, so nothing is decoded or shown.
        ReturnCode returnCode = session.returnCode;
        boolean succeeded = false;
        // A code of 0 means the job that writes the file succeeded.
        if (returnCode != null && returnCode.value == 0) {
            succeeded = true;
        }
        if (succeeded) {
            File file = new File(path);
            if (file.exists()) {
                String p = file.getAbsolutePath();
                // decodeFile gives null for a file it cannot read as an image, which skips the
                // update.
                Bitmap bitmap = BitmapFactory.decodeFile(p);
                // View changes belong on the main thread, so the update is posted to the main
                // looper instead of run here; kind 1 selects the default branch of
                // ImageUpdateRunnable.
                if (bitmap != null) {
                    (new Handler(Looper.getMainLooper())).post(
                            new ImageUpdateRunnable(holder, bitmap, 1));
                }
            }
        }
    }
}
