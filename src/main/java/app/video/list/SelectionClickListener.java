/*
 * Handles a row click for two adapters, chosen by kind. Kind 0 moves a PaywayAdapter's single
 * selection and hands the PaywayModel to its listener, cast to BuyVipActivity. Any other kind
 * treats the owner as a VideoAdapter and passes the position and the VideoItem's secureItem to its
 * listener's onVideoLongClick. owner and data must match the kind, or the casts throw
 * ClassCastException.
 */
package app.video.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.PaywayModel;
import app.model.VideoItem;

import com.rentafen.xzimu.activity.BuyVipActivity;

public final class SelectionClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter owner;
    public final int position;
    public final Object data;

    public SelectionClickListener(RecyclerView.Adapter owner, int position, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                PaywayAdapter owner = (PaywayAdapter) this.owner;
                int position = this.position;
                PaywayModel data = (PaywayModel) this.data;
                int prev = owner.selectedPosition;
                // Clicking the already selected row changes nothing; a prev of -1 means no row was
                // selected before.
                if (prev != position) {
                    owner.notifyItemChanged(prev);
                    owner.selectedPosition = position;
                    owner.notifyItemChanged(position);
                    PaywayAdapter.OnPaywaySelectedListener listener = owner.listener;
                    if (listener != null) {
                        ((BuyVipActivity) listener).selectedPayway = data;
                    }
                }
                return;
            }
            default: {
                // The listener is called without a null check, so a VideoAdapter using this
                // listener must have its listener set.
                VideoAdapter owner = (VideoAdapter) this.owner;
                int position = this.position;
                VideoItem data = (VideoItem) this.data;
                // Other kinds report the item's position and secure flag as a long click.
                owner.listener.onVideoLongClick(position, data.secureItem);
            }
        }
    }
}
