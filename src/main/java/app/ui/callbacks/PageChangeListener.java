package app.ui.callbacks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.audio.ApiClient;
import app.audio.AuthResponseHandler;
import app.audio.LoginManager;
import app.fragment.MineFragment;
import app.fragment.NetworkVideoFragment;
import app.fragment.NoOpCallback;
import app.fragment.NoOpUserStatusListener;
import app.fragment.VideoListFragment;
import app.video.list.TabPagerAdapter;

/**
 * Refreshes the user's status for the fragment at the position passed to onPageSelected: video tabs through the
 * server, the mine tab directly.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final TabPagerAdapter adapter;

    public PageChangeListener(TabPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    /**
     * position must index adapter.fragments; any exception, including an out-of-range index, is
     * caught and only printed.
     */
    @Override
    public final void onPageSelected(int position) {
        try {
            // 获取指定位置的 Fragment 对象
            Fragment fragment = adapter.fragments.get(position);
            // A fragment not attached to an activity skips the request; a new listener is created
            // for each call.
            if (fragment instanceof VideoListFragment) {
                // 将 Fragment 对象强制转换为 VideoListFragment
                VideoListFragment videoListFragment = (VideoListFragment) fragment;
                // 获取 LoginManager 实例
                LoginManager loginManager = LoginManager.getInstance();
                // 获取 VideoListFragment 所在的 Activity
                FragmentActivity activity = videoListFragment.getActivity();
                // 创建一个空的用户状态监听器
                NoOpCallback emptyListener = new NoOpCallback();

                if (activity != null) {
                    // 创建一个 AuthResponseHandler 实例，传入 LoginManager 和用户状态监听器
                    AuthResponseHandler handler = new AuthResponseHandler(loginManager, emptyListener);
                    // 发起 POST 请求至指定路径，传入上下文、接口路径、body和响应处理器
                    ApiClient.postRequest(activity, "/user/updateStatus", null, handler);

                }
            }

            // 检查该位置的 Fragment 是否为 NetworkVideoFragment
            if (fragment instanceof NetworkVideoFragment) {
                // 将 `fragment` 对象强制转换为 `NetworkVideoFragment` 类型
                NetworkVideoFragment networkVideoFragment = (NetworkVideoFragment) fragment;
                // 获取 LoginManager 实例
                LoginManager loginManager = LoginManager.getInstance();
                // 获取与 `Fragment` 关联的 Activity
                FragmentActivity activity = networkVideoFragment.getActivity();
                // 创建一个 `NoOpUserStatusListener` 实例
                NoOpUserStatusListener listener = new NoOpUserStatusListener();

                // Same status request as above for the network video tab, using a different
                // listener type.
                if (activity != null) {
                    // 构造 `AuthResponseHandler` 实例，传入 LoginManager 和用户状态监听器
                    AuthResponseHandler authResponseHandler = new AuthResponseHandler(loginManager, listener);
                    // 使用 `ApiClient` 发起一个 POST 请求到 `/user/updateStatus` 端点，请求体为空
                    ApiClient.postRequest(activity, "/user/updateStatus", null, authResponseHandler);

                }
            }

            // The mine tab refreshes itself without a request from here.
            if (fragment instanceof MineFragment) {
                // 将获取到的 Fragment 对象强制转换为 MineFragment 类型
                MineFragment mineFragment = (MineFragment) fragment;
                // 刷新用户状态
                mineFragment.refreshUserStatus();
            }

        } catch (Exception e) {
            // 打印异常堆栈信息
            e.printStackTrace();
        }
    }

    @Override
    public final  void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
}
