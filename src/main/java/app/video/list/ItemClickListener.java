/*
 * Forwards a row tap to the adapter's listener with the bound item's uri, name, secure flag and
 * external flag, all read when the tap happens.
 */
package app.video.list;

import app.model.VideoItem;

public final class ItemClickListener implements android.view.View.OnClickListener {
    public final VideoItem item;
    public final VideoAdapter adapter;

    public ItemClickListener(VideoAdapter adapter, VideoItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(android.view.View v) {
        adapter.listener.onVideoClick(item.uri, item.name, item.secureItem, item.externalUri);
    }
}
