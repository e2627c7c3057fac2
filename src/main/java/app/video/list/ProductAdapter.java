/*
 * Lists purchasable products in a RecyclerView with single selection, one product_item row per
 * ProductModel. Binding converts prices to yuan, marks the selected row's container as selected,
 * and starts a CountdownTimer stored on the holder for products with an expiry time. A row click
 * goes to PaywayClickListener, which updates selectedPosition and tells the listener, cast to
 * BuyVipActivity, which product was chosen.
 */
package app.video.list;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ProductModel;

import com.rentafen.xzimu.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ProductAdapter
        extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Has no methods; PaywayClickListener casts the listener to BuyVipActivity to set
     * selectedProduct.
     */
    public interface OnProductSelectedListener {
    }

    public List<ProductModel> products;
    public OnProductSelectedListener listener;
    /**
     * -1 means nothing is selected, so no container starts in the selected state.
     */
    public int selectedPosition = -1; // Track the selected item

    public ProductAdapter(ArrayList<ProductModel> products, OnProductSelectedListener listener) {
        this.products = products;
        this.listener = listener;
    }

    @Override
    public final ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_item, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(ProductViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        ProductModel product = products.get(position);
        holder.nameText.setText(product.name);
        // Prices are in hundredths of a yuan; with the 0.## pattern, 1990 shows as 19.9 and 2000
        // as 20, because trailing zeros are dropped.
        double priceInYuan = product.price / 100.0;
        double originPriceInYuan = product.originPrice / 100.0;
        DecimalFormat df = new DecimalFormat("0.##");
        String priceInYuanFormatted = df.format(priceInYuan);
        String originPriceInYuanFormatted = df.format(originPriceInYuan);
        // The current price has no currency sign, while the original price is prefixed with ￥.
        holder.priceText.setText("" + priceInYuanFormatted);
        holder.originPriceText.setText("￥" + originPriceInYuanFormatted);
        holder.noteText.setText(product.note);
        holder.container.setSelected(selectedPosition == position);
        // expireTime is in seconds; a value of 0 or less means the product has no countdown and
        // its counter is hidden.
        long expiryTime = product.expireTime * 1000L; // 转换为毫秒
        long timeDiff = expiryTime - System.currentTimeMillis();
        if (expiryTime > 0) {
            holder.counterText.setVisibility(View.VISIBLE);
            // A recycled holder may still own a timer from its previous product; cancelling it
            // stops that timer from writing into this row's counter.
            if (holder.countDownTimer != null) {
                holder.countDownTimer.cancel();
            }
            // The remaining time is measured at bind time, so each rebind restarts the countdown
            // from the current remaining time.
            holder.countDownTimer = new CountdownTimer(holder, timeDiff);
            holder.countDownTimer.start();
        } else {
            holder.counterText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new PaywayClickListener(this, position, product));
    }

    @Override
    public final int getItemCount() {
        return products.size();
    }

    public static final class ProductViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView priceText;
        public TextView originPriceText;
        public TextView noteText;
        public TextView counterText;
        public LinearLayout container;
        /**
         * Kept on the holder so the next bind of this holder can cancel it.
         */
        public CountdownTimer countDownTimer;

        public ProductViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.product_name);
            TextView unitText = itemView.findViewById(R.id.product_unit);
            priceText = itemView.findViewById(R.id.product_price);
            originPriceText = itemView.findViewById(R.id.product_origin);
            noteText = itemView.findViewById(R.id.product_note);
            counterText = itemView.findViewById(R.id.product_counter);
            // The original price is always drawn struck through; the flag is set once per inflated
            // view, not on each bind.
            originPriceText.setPaintFlags(originPriceText.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            container = itemView.findViewById(R.id.product_layout);
        }
    }
}
