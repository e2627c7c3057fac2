/*
 * Startup requests for MainActivity, chosen by mode. Mode 0 asks the server to activate the device
 * when no device id is stored, and any other mode posts /user/loginByAccesstoken with an empty
 * body and ignores the reply.
 */
package app.ui.callbacks;

import app.audio.ApiClient;

import com.rentafen.xzimu.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class StartupTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public StartupTask(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void run() {

        switch (this.mode){
            case 0:{
                String deviceId = activity.prefs.getString("SP_deviceId", "");
                // 检查设备 ID 是否存在或为空
                if (deviceId == null || deviceId.isEmpty()) {
                    Map<String, String> body = new HashMap<>();
                    ApiClient.postRequest(activity, "/apps/activate", body, new DeviceActivationCallback(activity));
                }
                break;
            }
            default:{
               ApiClient.postRequest(this.activity, "/user/loginByAccesstoken", new HashMap<>(), new EmptyRequestCallback());
            }
        }

    }
}
