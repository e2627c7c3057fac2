/*
 * Binds VideoItem rows into a RecyclerView and reports taps, long presses and "more" taps through
 * listener objects made on each bind. Secure items hide the thumbnail, name, duration and "more"
 * icon and show the secure folder icon, the folder name and an arrow instead. The document icon
 * depends only on whether the item has an external URI.
 */
package app.video.list;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentafen.xzimu.R;

import app.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdapter extends RecyclerView.Adapter {
    public List<VideoItem> videos;
    public VideoListener listener;

    /**
     * Keeps the given list itself, so changes made to it later show up in the count and in bound
     * rows.
     */
    public VideoAdapter(ArrayList videos, VideoListener listener) {
        this.videos = videos;
        this.listener = listener;
    }

    public static final class VideoViewHolder extends RecyclerView.ViewHolder {
        public android.widget.TextView nameView, durationView;
        public android.widget.ImageView thumbnailView, secureFolderIcon, documentIcon, moreIcon, arrowIcon;
        public TextView secureFolderNameView;

        public VideoViewHolder(android.view.View v) {
            super(v);
            this.nameView = v.findViewById(R.id.video_name);
            this.durationView = v.findViewById(R.id.video_duration);
            this.thumbnailView = v.findViewById(R.id.video_thumbnail);
            this.secureFolderIcon = v.findViewById(R.id.video_secure_folder);
            this.secureFolderNameView = v.findViewById(R.id.video_secure_folder_name);
            this.documentIcon = v.findViewById(R.id.video_document);
            this.moreIcon = v.findViewById(R.id.video_more);
            this.arrowIcon = v.findViewById(R.id.video_arrowIcon);
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder holderVideo = (VideoViewHolder) holder;
        VideoItem item = videos.get(position);

        // Secure rows keep whatever text and image a recycled holder had, but the visibility calls
        // below hide those views.
        if (!item.secureItem) {
            holderVideo.nameView.setText(item.name);
            holderVideo.durationView.setText(item.duration);
            holderVideo.thumbnailView.setImageBitmap(item.thumbnail);
        }

        holderVideo.itemView.setOnClickListener(new ItemClickListener(this, item));
        // The position is the one at bind time and is passed to the long-press callback as it is.
        holderVideo.itemView.setOnLongClickListener(new ItemLongClickListener(this, position, item));
        // INVISIBLE rather than GONE keeps each view's space, so secure and normal rows share one
        // layout.
        holderVideo.thumbnailView.setVisibility(item.secureItem ? (android.view.View.INVISIBLE) : android.view.View.VISIBLE);
        holderVideo.secureFolderIcon.setVisibility(item.secureItem ? (android.view.View.VISIBLE) : android.view.View.INVISIBLE);
        holderVideo.secureFolderNameView.setVisibility(item.secureItem ? (android.view.View.VISIBLE) : android.view.View.INVISIBLE);
        holderVideo.nameView.setVisibility(item.secureItem ? (android.view.View.INVISIBLE) : android.view.View.VISIBLE);
        holderVideo.durationView.setVisibility(item.secureItem ? (android.view.View.INVISIBLE) : android.view.View.VISIBLE);
        // Unlike the other icons, this one follows externalUri, so a secure item can still show
        // it.
        holderVideo.documentIcon.setVisibility(item.externalUri ? (android.view.View.VISIBLE) : android.view.View.INVISIBLE);
        holderVideo.moreIcon.setVisibility(item.secureItem ? (android.view.View.INVISIBLE) : android.view.View.VISIBLE);
        holderVideo.arrowIcon.setVisibility(item.secureItem ? (android.view.View.VISIBLE) : android.view.View.INVISIBLE);
        holderVideo.moreIcon.setOnClickListener(new SelectionClickListener(this, position, item, 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(R.layout.video_item, parent, false);
        return new VideoViewHolder(v);
    }

    /**
     * The callbacks receive the item's fields at click time, so the receiver does not need the
     * adapter's list.
     */
    public interface VideoListener {
        void onVideoClick(Uri path, String name, boolean isSecureItem, boolean isExternalUri);
        void onVideoLongClick(int position, boolean isSecureItem);
    }
}
