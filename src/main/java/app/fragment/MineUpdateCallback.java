/*
 * Login listener for MineFragment. After a successful login it re-checks the logout entry at the
 * end of the menu, then refreshes the adapter so the list shows the entry.
 */
package app.fragment;

import app.ui.PhoneLoginDialog;

public final class MineUpdateCallback implements PhoneLoginDialog.PhoneLoginListener {
    public final MineFragment fragment;

    public MineUpdateCallback(MineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 登录成功后的处理逻辑。
     * 更新注销项（logout item）和刷新适配器数据。
     */
    @Override
    public void onLoginSuccess() {
        // 更新注销项（可能影响登录状态显示）
        fragment.updateLogoutItem();
        // 刷新适配器数据
        fragment.adapter.refresh();
        fragment.adapter.refresh();
    }
}
