/*
 * Fills BuyVipActivity's purchase screen from the product-list reply. The products and payways
 * arrays are parsed into ProductModel and PaywayModel entries that replace the activity's previous
 * lists, and both adapters are refreshed. Then the first entry of each list is preselected in its
 * adapter and stored on the activity as its current choice. Failures show the server message as a
 * short toast. ProductListRetryListener and VipProductListCallback post the same request with this
 * callback.
 */
package app.ui.callbacks;

import app.audio.ApiClient;
import app.model.PaywayModel;
import app.model.ProductModel;
import app.video.list.PaywayAdapter;
import app.video.list.ProductAdapter;

import com.rentafen.xzimu.activity.BuyVipActivity;
import com.hjq.toast.Toaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// 定义从服务器获取产品列表请求成功后的处理回调
public final class ProductListResponseCallback implements ApiClient.ApiCallback {

    public final BuyVipActivity activity;

    public ProductListResponseCallback(BuyVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject responseBody, String msg) throws JSONException {
        // Both arrays are read before anything is cleared, so a reply missing either key throws
        // JSONException and leaves the old lists in place.
        JSONArray product_list = responseBody.getJSONArray("products");
        JSONArray payway_list = responseBody.getJSONArray("payways");

        // Clearing first means that repeated calls, such as after a retry, replace the entries
        // rather than append to them.
        activity.products.clear();
        activity.paywayItems.clear();

        // 遍历商品列表，解析每个商品的详细信息
        for (int i = 0; i < product_list.length(); i++) {
            // 获取单个商品的 JSON 对象
            JSONObject product = product_list.getJSONObject(i);
            // A missing or non-numeric field throws JSONException partway through the loop, which
            // leaves the products parsed so far in the list without notifying the adapters.
            ProductModel productData = new ProductModel();
            // 获取商品 ID
            productData.id = product.getInt("id");
            // 获取商品名称
            productData.name = product.getString("product_name");
            // 获取商品类型
            product.getString("product_type");
            // 获取商品售价
            productData.price = product.getInt("price");
            // 获取商品原价
            productData.originPrice = product.getInt("origin_price");
            // 获取商品有效期截止时间戳
            productData.expireTime = product.getLong("until_to");
            // 获取商品备注信息
            productData.note = product.getString("note");
            // 将解析好的 ProductData 对象添加到商品数据列表中
            activity.products.add(productData);
        }

        // 遍历支付方式列表
        for (int i = 0; i < payway_list.length(); i++) {
            // 获取单个支付方式的 JSON 对象
            JSONObject payway = payway_list.getJSONObject(i);
            PaywayModel paywayData = new PaywayModel();
            // 获取支付方式 ID
            paywayData.id = payway.getInt("id");
            // 获取支付方式显示名称
            paywayData.name = payway.getString("display_name");
            // 获取支付方式图标 URL
            paywayData.iconUrl = payway.getString("icon");
            // 将解析好的 PaywayData 对象添加到支付方式数据列表中
            activity.paywayItems.add(paywayData);
        }

        // The adapters are notified only after both lists are complete.
        activity.productAdapter.notifyDataSetChanged();
        activity.paywayAdapter.notifyDataSetChanged();

        // Preselection reads the adapter's own list, and the adapter's listener is cast to
        // BuyVipActivity, so only that activity can be registered as the listener.
        PaywayAdapter paywayAdapter = activity.paywayAdapter;
        List<PaywayModel> paywayModels = paywayAdapter.paywayItems;
        // 检查支付方式列表是否为空
        if (!paywayModels.isEmpty()) {
            // 将当前选中的列表项位置设置为 0
            paywayAdapter.selectedPosition = 0;
            // 更新第一个列表项
            paywayAdapter.notifyItemChanged(0);
            // 获取选中支付方式监听器
            PaywayAdapter.OnPaywaySelectedListener listener = paywayAdapter.listener;
            // No listener method is called here, so the default is written to selectedPayway
            // directly; with no listener nothing is stored.
            if (listener != null) {
                // 初始化支付方式为第一个支付方式
                PaywayModel defaultModel = paywayModels.get(0);
                ((BuyVipActivity) listener).selectedPayway = defaultModel;
            }
        }

        ProductAdapter productAdapter = activity.productAdapter;
        List<ProductModel> products = productAdapter.products;
        // 检查商品列表是否为空
        if (!products.isEmpty()) {
            // 将当前选中的列表项位置设置为 0
            productAdapter.selectedPosition = 0;
            // 更新第一个列表项
            productAdapter.notifyItemChanged(0);
            // 获取选中商品监听器
            ProductAdapter.OnProductSelectedListener listener = productAdapter.listener;
            // Same as for payways: product 0 becomes selectedProduct, and an empty product list
            // leaves any earlier selection untouched.
            if (listener != null) {
                // 初始化商品为第一个商品
                ProductModel defaultProduct = products.get(0);
                ((BuyVipActivity) listener).selectedProduct = defaultProduct;
            }
        }

    }

    @Override
    public final void onError(int code, String msg) {
        // 显示错误消息
        Toaster.showShort(msg);
    }
}
