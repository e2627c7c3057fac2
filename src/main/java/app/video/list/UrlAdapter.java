/*
 * Shows a list of URL strings, each row with a play button and a thumbnail. For each row, a
 * thumbnail path in the app cache is derived from the URL's MD5. If that file exists, it is
 * decoded and shown through a post to the main thread. If not, an FFmpeg command that extracts the
 * first video frame into that path runs asynchronously, and a callback receives the path and the
 * holder.
 */
package app.video.list;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.WebviewActivity;

import app.audio.MediaUtils;
import com.arthenica.ffmpegkit.FFmpegKit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class UrlAdapter extends RecyclerView.Adapter {
    public List<String> urls;

    public UrlListener listener;

    public UrlAdapter(ArrayList urls, WebviewActivity.UrlActionListener listener) {
        this.urls = urls;
        this.listener = listener;
    }

    public static final class UrlViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public Button playButton;

        public UrlViewHolder(View v) {
            super(v);
            this.thumbnail = v.findViewById(R.id.url_thumb);
            this.playButton = v.findViewById(R.id.url_play);
        }
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        UrlViewHolder holderUrl = (UrlViewHolder) holder;
        // The play listener is created on every bind, so it always carries the URL now shown in
        // the row.
        String item = urls.get(position);

        holderUrl.playButton.setOnClickListener(new PlayVideoClickListener(this, item));

        final File thumbnailDir = new File(holderUrl.itemView.getContext().getCacheDir(), "thumbnails");
        if (!thumbnailDir.exists())
            thumbnailDir.mkdir();

        // The same URL always maps to the same file, so a cached frame is reused on later binds
        // and across runs.
        final String out = new File(thumbnailDir, "thumb_" + MediaUtils.md5(item) + ".jpg")
                .getAbsolutePath();

        // ffmpeg arguments that extract the first frame into the thumbnail file
        final String command = String.format("-i \"%s\" -frames:v 1 \"%s\"", percentEncodeQuoting(item), out);
        Log.e("XTAG", command);
        // Resets the image first so that a recycled row does not show the previous URL's thumbnail
        // while the new one loads.
        holderUrl.thumbnail.setBackgroundColor(ContextCompat.getColor(holderUrl.itemView.getContext(), R.color.lightGray));
        holderUrl.thumbnail.setImageBitmap(null);

        // The cached file is decoded on the binding thread. If decoding fails, the gray
        // placeholder stays.
        if (new File(out).exists()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(out);
            if (bitmap != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ImageUpdateRunnable(holderUrl, bitmap, 0));
            }
        } else {
            holderUrl.thumbnail.setBackgroundColor(ContextCompat.getColor(holderUrl.itemView.getContext(), R.color.lightGray));
            FFmpegKit.executeAsync(command, new CacheLoadCallback(out, holderUrl));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(R.layout.url_item, parent, false);
        return new UrlViewHolder(v);
    }

    // percent-encodes the characters that the command parser treats as quoting
    private static String percentEncodeQuoting(String url) {
        // Turns each backslash and double quote into its percent code, so the URL cannot end the
        // quoted argument early. For example, a"b becomes a%22b.
        return url.replace("\\", "%5C").replace("\"", "%22");
    }

    public interface UrlListener {

    }
}
