/*
 * Turns the /apps/checkUpdate reply into an update prompt. A reply with a url field produces a
 * dialog built from its title, message and okText, whose button is an UpdateDialogListener
 * carrying the url and the optional flag. A reply without url shows nothing, and failures are only
 * logged.
 */
package app.ui.callbacks;

import android.app.AlertDialog;
import android.util.Log;

import app.audio.ApiClient;

import com.rentafen.xzimu.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateCheckCallback implements ApiClient.ApiCallback {

    public final MainActivity activity;
    public UpdateCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject responseBody, String msg) throws JSONException {
        // Once url is present, optional, title, message and okText are all required; a missing one
        // throws JSONException before any dialog is shown.
        if (responseBody.has("url")) {
            // 获取是否为可选更新
            int optional = responseBody.getInt("optional");
            // 获取下载地址
            String url = responseBody.getString("url");

            // 构建对话框标题、消息和按钮文本
            String title = responseBody.getString("title");
            String message = responseBody.getString("message");
            String buttonText = responseBody.getString("okText");

            // 构建对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            // Only optional equal to 1 lets back or outside taps close the dialog; any other value
            // leaves the button as the only way out.
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonText, new UpdateDialogListener(this.activity, url, optional))
                    // 如果是可选更新，则允许取消对话框
                    .setCancelable(optional == 1)
                    .create()
                    .show();
        }

    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        Log.e("XTAG", "Check update request failed: " + errorMessage);
    }
}
