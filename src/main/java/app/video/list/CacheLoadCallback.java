package app.video.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import session.ExitStatus;
import session.ParsedResult;
import session.ResultListener;

public final class CacheLoadCallback implements ResultListener {
    public final String path;
    public final UrlAdapter.UrlViewHolder holder;

    public CacheLoadCallback(String path, UrlAdapter.UrlViewHolder holder) {
        this.path = path;
        this.holder = holder;
    }

    /**
     * The file is decoded here, and only the view update is posted to the main looper.
     */
    @Override
    public final void onResult(ParsedResult result) {
        String path = this.path;
        UrlAdapter.UrlViewHolder holder = this.holder;
        ExitStatus exitStatus = result.exitStatus;
        boolean succeeded = false;
        // A code of 0 means the job that writes the file succeeded.
        if (exitStatus != null && exitStatus.code == 0) {
            succeeded = true;
        }
        if (succeeded) {
            File file = new File(path);
            // A missing file or an image that cannot be decoded leaves the thumbnail unchanged.
            if (file.exists()) {
                String p = file.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(p);
                if (bitmap != null) {
                    (new Handler(Looper.getMainLooper())).post(
                            new ImageUpdateRunnable(holder, bitmap, 1));
                }
            }
        }
    }
}
