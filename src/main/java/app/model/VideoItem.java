package app.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One row of a video list. secureItem marks the secure-folder entry; externalUri marks a file that
 * can't be played. The thumbnail is filled in later by ThumbnailTask.
 */
public final class VideoItem {
    public final String name;
    public final String duration;
    public final Uri uri;
    public Bitmap thumbnail;
    public final boolean secureItem;
    public final boolean externalUri;

    public VideoItem(String name, String duration, Uri uri, Bitmap thumbnail, boolean secureItem, boolean externalUri) {
        this.name = name;
        this.duration = duration;
        this.uri = uri;
        this.thumbnail = thumbnail;
        this.secureItem = secureItem;
        this.externalUri = externalUri;
    }
}
