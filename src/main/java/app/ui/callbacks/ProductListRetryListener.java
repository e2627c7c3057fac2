/*
 * Retry button of the product-list error dialog. It closes the dialog and posts /trade/productList
 * again with an empty body, sending the reply to a fresh ProductListResponseCallback for the same
 * activity.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import app.audio.ApiClient;

import com.rentafen.xzimu.activity.BuyVipActivity;

import java.util.HashMap;

// 定义重试按钮的点击事件监听器
public final class ProductListRetryListener implements DialogInterface.OnClickListener {

    public final BuyVipActivity activity;

    public ProductListRetryListener(BuyVipActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 关闭当前对话框
        dialog.dismiss();

        // 重新发起业务请求
        ApiClient.postRequest(this.activity, "/trade/productList", new HashMap<>(), new ProductListResponseCallback(this.activity));

    }
}
