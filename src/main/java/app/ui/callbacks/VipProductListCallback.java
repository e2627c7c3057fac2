/*
 * Serves two owners through one Object field. As a phone-login listener the owner must be
 * BuyVipActivity, which has its product list requested again and onPhoneLoginSuccess called. As a
 * LiveData observer the owner must be VideoListFragment, whose videos are replaced by each new
 * value before its adapter and empty view are refreshed. Calling either interface's method with
 * the other kind of owner throws ClassCastException.
 */
package app.ui.callbacks;

import androidx.lifecycle.Observer;

import app.audio.ApiClient;
import app.ui.PhoneLoginDialog;
import app.fragment.VideoListFragment;

import com.rentafen.xzimu.activity.BuyVipActivity;

import java.util.HashMap;
import java.util.List;

// 手机登录成功后重新请求会员商品列表；视频列表数据变化时刷新列表
public final class VipProductListCallback implements
        // 手机登录成功后的回调
        PhoneLoginDialog.PhoneLoginListener,
        // 列表数据更新后的刷新回调
        Observer
{

    // 用于存储拥有此类引用的对象，根据业务需要进行类型转换
    public final Object owner;

    public VipProductListCallback(Object owner) {
        this.owner = owner;
    }

    // --- PhoneLoginListener 接口的实现 ---

    /**
     * 当手机登录对话框成功登录后，此方法会被调用。
     */
    @Override
    public final void onLoginSuccess() {
        BuyVipActivity buyVipActivity = (BuyVipActivity) this.owner;

        ApiClient.postRequest(buyVipActivity, "/trade/productList", new HashMap<>(), new ProductListResponseCallback(buyVipActivity));

        buyVipActivity.onPhoneLoginSuccess();
    }


    // --- Observer 接口的实现 ---

    /**
     * 当 LiveData 中的数据发生变化时，此方法会被调用。
     * @param data 从 LiveData 传过来的新列表数据。
     */
    @Override
    public final void onChanged(Object data) {
        // 将 Object 类型转换回 VideoListFragment
        VideoListFragment videoListFragment = (VideoListFragment) this.owner;
        // A null value throws NullPointerException at addAll, after the list has already been
        // cleared.
        List newData = (List) data;

        videoListFragment.videos.clear();

        videoListFragment.videos.addAll(newData);
        videoListFragment.adapter.notifyDataSetChanged();
        videoListFragment.updateEmptyView();

    }
}
