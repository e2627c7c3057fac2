/*
 * Finishes the welcome screen's config request. On success the reply's URLs are saved, the agree
 * button is enabled and the privacy web view loads the guide URL; on failure the server message is
 * shown.
 */
package app.ui.callbacks;

import app.audio.ApiClient;
import app.audio.MediaUtils;

import com.rentafen.xzimu.activity.WelcomeActivity;
import com.hjq.toast.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

// 定义处理应用引导配置请求成功后的回调类
public final class GuideConfigCallback implements ApiClient.ApiCallback {
    public final WelcomeActivity activity;
    public GuideConfigCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject responseBody, String msg) throws JSONException {
        // Saving must come first because the URL loaded below is read back from prefs under
        // SP_guideUrl; if nothing is stored there, the empty default is loaded.
        MediaUtils.saveUrls(this.activity.prefs, responseBody);

        activity.agreeButton.setEnabled(true);
        activity.privacyWebView.loadUrl(activity.prefs.getString("SP_guideUrl", ""));
    }

    @Override
    public final void onError(int code, String msg) {
        Toaster.showLong(msg);
    }
}
