/*
 * Startup work for MainActivity run as a Runnable, with mode picking the job. Mode 0 registers a
 * random account once: it posts /user/randomRegister only while the SP_randomRegisterBefore flag
 * is unset and LoginManager reports no login, and a LoginResponseHandler takes the reply. Any
 * other mode posts an empty map to /apps/checkUpdate and passes the reply to UpdateCheckCallback.
 */
package app.ui.callbacks;

import app.audio.ApiClient;
import app.audio.LoginManager;
import app.audio.LoginResponseHandler;

import com.rentafen.xzimu.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class MainStartupTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainStartupTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0: {
                MainActivity activity = this.activity;
                // The flag is set right after the post is sent, not in the reply handler, so a
                // failed registration is not tried again on later runs.
                if (!activity.prefs.getBoolean("SP_randomRegisterBefore", false) && !LoginManager.getInstance().isLoggedIn()) {
                    LoginManager loginManager = LoginManager.getInstance();

                    // 获取 API 接口地址
                    String apiEndpoint = "/user/randomRegister";
                    // 构造响应处理器
                    LoginResponseHandler handler = new LoginResponseHandler(loginManager);
                    // 发起 POST 请求进行随机注册
                    ApiClient.postRequest(activity, apiEndpoint, null, handler);

                    // 标记使用过随机注册功能
                    activity.prefs.putBoolean("SP_randomRegisterBefore", true);
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;

                Map<String, String> emptyParams = new HashMap<>();
                ApiClient.postRequest(activity, "/apps/checkUpdate", emptyParams, new UpdateCheckCallback(activity));
            }
        }

    }
}
