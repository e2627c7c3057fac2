/*
 * Lists payment methods in a RecyclerView with single selection. Each row shows a name, an icon
 * loaded by ImageLoadTask and a checkbox that is checked only at selectedPosition. A row click
 * runs a SelectionClickListener of kind 0. That listener moves selectedPosition, rebinds the old
 * and new rows, and passes the chosen PaywayModel to the listener, which it casts to
 * BuyVipActivity.
 */
package app.video.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.ImageLoadTask;
import app.model.PaywayModel;

import com.rentafen.xzimu.R;

import java.util.ArrayList;
import java.util.List;

public final class PaywayAdapter extends RecyclerView.Adapter<PaywayAdapter.PaywayViewHolder> {

    /**
     * Has no methods; SelectionClickListener casts the listener to BuyVipActivity and writes its
     * selectedPayway field, so a listener of any other class fails at that cast.
     */
    public interface OnPaywaySelectedListener {
    }

    public List<PaywayModel> paywayItems;
    public OnPaywaySelectedListener listener;
    /**
     * -1 means no row is selected, so no checkbox is checked until the first click.
     */
    public int selectedPosition = -1; // Track the selected item

    public PaywayAdapter(ArrayList<PaywayModel> paywayItems, OnPaywaySelectedListener listener) {
        this.paywayItems = paywayItems;
        this.listener = listener;
    }

    @Override
    public final PaywayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payway_item, parent, false);
        return new PaywayViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(PaywayViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        PaywayModel payway = paywayItems.get(position);
        holder.nameText.setText(payway.name);
        holder.checkBox.setChecked(selectedPosition == position);
        // A new icon load starts on every bind, including rebinds caused by selection changes.
        new ImageLoadTask(holder.iconImage).execute(payway.iconUrl);
        holder.itemView.setOnClickListener(
                new SelectionClickListener(this, position, payway, 0));
    }

    @Override
    public final int getItemCount() {
        return paywayItems.size();
    }

    public static final class PaywayViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        public CheckBox checkBox;

        public PaywayViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.payway_display_name);
            iconImage = itemView.findViewById(R.id.payway_icon);
            checkBox = itemView.findViewById(R.id.payway_checkbox);
        }
    }
}
