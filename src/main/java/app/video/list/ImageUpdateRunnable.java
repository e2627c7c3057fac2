/*
 * Puts a bitmap into a holder's thumbnail and clears the thumbnail's background to transparent
 * first, on whatever thread runs it. CacheLoadCallback posts it to the main looper with kind 1.
 */
package app.video.list;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class ImageUpdateRunnable implements Runnable {
    /**
     * Selects a branch in run(): 0 takes the first case and every other value takes the default,
     * and both branches make the same two calls.
     */
    public final int kind;
    public final UrlAdapter.UrlViewHolder holder;
    public final Bitmap bitmap;

    public ImageUpdateRunnable(UrlAdapter.UrlViewHolder holder, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                UrlAdapter.UrlViewHolder holder = this.holder;
                Bitmap bitmap = this.bitmap;
                holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                holder.thumbnail.setImageBitmap(bitmap);
                return;
            }
            default: {
                UrlAdapter.UrlViewHolder holder = this.holder;
                Bitmap bitmap = this.bitmap;
                holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                holder.thumbnail.setImageBitmap(bitmap);
            }
        }
    }
}
