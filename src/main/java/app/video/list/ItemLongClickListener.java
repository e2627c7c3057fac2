/*
 * Forwards a row long press to the adapter's listener with the position captured at bind time and
 * the item's secure flag. It returns true, so the long press counts as consumed.
 */
package app.video.list;

import android.view.View;

import app.model.VideoItem;

public final class ItemLongClickListener implements android.view.View.OnLongClickListener {
    public final int position;
    public final VideoItem item;
    public final VideoAdapter adapter;

    public ItemLongClickListener(VideoAdapter adapter, int position, VideoItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        adapter.listener.onVideoLongClick(position, item.secureItem);

        return true;
    }
}
