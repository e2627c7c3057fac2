/*
 * Stores the device id returned by the activation request. StartupTask mode 0 posts /apps/activate
 * with this callback only while SP_deviceId is empty, and a reply that carries deviceId fills that
 * key.
 */
package app.ui.callbacks;

import android.util.Log;

import app.audio.ApiClient;

import com.rentafen.xzimu.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceActivationCallback implements ApiClient.ApiCallback {
    public final MainActivity activity;
    public DeviceActivationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject responseBody, String msg) throws JSONException {
        // 检查响应体中是否包含 "deviceId" 字段
        if (responseBody.has("deviceId")) {
            // 获取响应体中的 "deviceId" 字段值
            String deviceId = responseBody.getString("deviceId");
            // Saving under SP_deviceId is what keeps StartupTask from posting again; a reply
            // without deviceId leaves the key empty, so the next mode 0 run activates again.
            this.activity.prefs.putString("SP_deviceId", deviceId);
        }
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        // 输出错误日志，包含错误信息
        Log.e("XTAG", "Activation request failed: " + errorMessage);
    }
}
