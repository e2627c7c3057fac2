package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tasks.TargetActionRunnable;

import app.tasks.DispatchRunnable;

import com.rentafen.xzimu.R;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to the app's backend: the base address (system property xzimu.api.base, else the
 * string resource api_base_url) plus the path, with the stored access token and device id as
 * headers. Every reply is {"code", "msg", "data"}: code 0 hands data (an empty object when there
 * is none) and msg to onSuccess, any other code goes to onError with msg. Both run on the main
 * thread.
 */
public final class ApiClient {
    public interface ApiCallback {
        void onSuccess(JSONObject data, String msg) throws JSONException;

        void onError(int code, String msg);
    }

    public static final OkHttpClient client = new OkHttpClient();

    public static void postRequest(Context context, String path, Map<String, String> params, final ApiCallback callback) {
        String baseUrl = System.getProperty("xzimu.api.base");
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = context.getString(R.string.api_base_url);
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        PrefsStore prefs = new PrefsStore(context);
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("accessToken", prefs.getString("SP_accessToken", ""))
                .header("deviceId", prefs.getString("SP_deviceId", ""))
                .post(form.build())
                .build();
        final Handler handler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new DispatchRunnable(callback, 6, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    handler.post(new DispatchRunnable(callback, 5, response));
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    final int code = reply.getInt("code");
                    final String msg = reply.optString("msg", "");
                    JSONObject replyData = reply.optJSONObject("data");
                    final JSONObject data = replyData != null ? replyData : new JSONObject();
                    handler.post(() -> {
                        if (code != 0) {
                            callback.onError(code, msg);
                            return;
                        }
                        try {
                            callback.onSuccess(data, msg);
                        } catch (JSONException e) {
                            new TargetActionRunnable(11, callback).run();
                        }
                    });
                } catch (JSONException e) {
                    handler.post(new TargetActionRunnable(11, callback));
                }
            }
        });
    }

    /** The same post as postRequest. */
    public static void postRequestLite(Context context, String path, Map<String, String> params, ApiCallback callback) {
        postRequest(context, path, params, callback);
    }

    /** The same post as postRequest. */
    public static void sendRequest(Context context, String path, Map<String, String> params, ApiCallback callback) {
        postRequest(context, path, params, callback);
    }
}
