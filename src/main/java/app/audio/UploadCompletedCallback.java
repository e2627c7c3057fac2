/*
 * Receives the result of the asynchronous audio upload. On success it builds the object's address
 * and records it, along with the content hash, on the shared task. It then posts the clip's start,
 * end, languages, hash and address to /task/post with a TaskPostCallback. On failure it logs the
 * client or service error and reports "Audio upload failed" to the subtitle listener. Both paths
 * do nothing further when MemoryCache holds the task id.
 */
package app.audio;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.rentafen.xzimu.activity.PlayActivity;

import java.util.HashMap;

import app.model.AudioClipRequest;

public final class UploadCompletedCallback implements OSSCompletedCallback {
    public final OssUploader uploader;
    public final OssUploader.UploadCallback callback;
    public final String objectKey;
    public final String fileHash;

    public UploadCompletedCallback(OssUploader uploader, OssUploader.UploadCallback callback, String objectKey, String fileHash) {
        this.uploader = uploader;
        this.callback = callback;
        this.objectKey = objectKey;
        this.fileHash = fileHash;
    }

    @Override
    public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常
        if (clientException != null) {
            // 本地异常如网络异常等
            clientException.printStackTrace();
        }
        if (serviceException != null) {
            // 服务异常
            Log.e("XTAG", "UploadOSS ErrorCode:" + serviceException.getErrorCode());
            Log.e("XTAG", "UploadOSS RequestId:" + serviceException.getRequestId());
            Log.e("XTAG", "UploadOSS HostId:" + serviceException.getHostId());
            Log.e("XTAG", "UploadOSS RawMessage:" + serviceException.getRawMessage());
        }
        // Expects the StsCallbackState that StsTokenCallback passes down; any other type would
        // make this cast throw.
        final StsCallbackState state = (StsCallbackState) this.callback;
        if (!MemoryCache.getInstance().contains(state.task.taskId)) {
            ((PlayActivity.SubtitleListener) state.callback).onError("Audio upload failed");
        }
    }

    @Override
    public final void onSuccess(OSSRequest request, OSSResult result) {
        final String url = "https://" + (this.uploader.bucket + this.uploader.endpoint.replace("https://", ".")) + "/" + this.objectKey;
        final StsCallbackState state = (StsCallbackState) this.callback;
        if (!MemoryCache.getInstance().contains(state.task.taskId)) {
            Log.e("XTAG", "step 2: upload audio file " + url);
            AudioClipRequest task = state.task;
            // These values are stored on the shared task because queryTask later sends fileHash to
            // /task/query.
            task.url = url;
            task.fileHash = this.fileHash;
            AudioExtractor extractor = state.extractor;
            AudioExtractor.ExtractCallback extractCallback = state.callback;

            if (!MemoryCache.getInstance().contains(task.taskId)) {
                HashMap<String, String> params = new HashMap<>();
                // start and end are sent exactly as the task holds them, without the division by
                // 1000 used for ffmpeg.
                params.put("start", String.valueOf(task.start));
                params.put("end", String.valueOf(task.end));
                params.put("fileHash", task.fileHash);
                params.put("url", task.url);
                params.put("fromLang", task.fromLang);
                params.put("toLang", task.toLang);
                Log.e("XTAG", params.toString());
                ApiClient.postRequest(extractor.activity, "/task/post", params, new TaskPostCallback(extractor, task, extractCallback));
            }
        }
    }

}
