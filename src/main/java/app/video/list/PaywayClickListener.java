/*
 * Handles a click on a product row. If the row isn't already selected, it makes it the
 * ProductAdapter's selection and rebinds the old and new rows so their highlight updates. It then
 * stores the product on the listener, cast to BuyVipActivity.
 */
package app.video.list;

import android.view.View;

import app.model.ProductModel;

import com.rentafen.xzimu.activity.BuyVipActivity;

public final class PaywayClickListener implements View.OnClickListener {
    public final ProductAdapter adapter;
    public final int position;
    public final ProductModel product;

    public PaywayClickListener(ProductAdapter adapter, int position, ProductModel product) {
        this.adapter = adapter;
        this.position = position;
        this.product = product;
    }

    @Override
    public final void onClick(View view) {
        ProductAdapter adapter = this.adapter;
        int position = this.position;
        int previous = adapter.selectedPosition;
        // Clicking the selected row again does nothing, so a selection can't be cleared this way.
        if (previous != position) {
            adapter.notifyItemChanged(previous);
            adapter.selectedPosition = position;
            adapter.notifyItemChanged(position);
            ProductAdapter.OnProductSelectedListener l = adapter.listener;
            if (l != null) {
                ((BuyVipActivity) l).selectedProduct = product;
            }
        }
    }
}
