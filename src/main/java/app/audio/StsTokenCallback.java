/*
 * Turns a temporary credential reply into an upload of one audio file to object storage. onSuccess
 * configures an OSS client from the reply and stores it, along with the endpoint and bucket, in
 * the shared OssUploader. It then names the object after the MD5 of the file content and starts an
 * asynchronous put whose result goes to UploadCompletedCallback. Errors, including a failed hash,
 * surface as "Audio upload failed" on the subtitle listener unless MemoryCache holds the task id.
 */
package app.audio;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.rentafen.xzimu.activity.PlayActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class StsTokenCallback implements ApiClient.ApiCallback {
    public final OssUploader uploader;
    public final String filePath;
    public final OssUploader.UploadCallback callback;

    public StsTokenCallback(OssUploader uploader, String filePath, StsCallbackState state) {
        this.uploader = uploader;
        this.filePath = filePath;
        this.callback = state;
    }

    @Override
    public final void onSuccess(JSONObject json, String message) throws JSONException {
        String accessKeyId = json.getString("accessKeyId");
        String accessKeySecret = json.getString("accessKeySecret");
        String securityToken = json.getString("securityToken");
        // Endpoint and bucket are kept on the uploader because UploadCompletedCallback reads them
        // later to build the object's address.
        this.uploader.endpoint = json.getString("endpoint");
        this.uploader.bucket = json.getString("bucketName");
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Both the connect and socket timeouts are 15000 ms. The client allows at most five
        // concurrent requests and retries a failed request up to three times.
        clientConfiguration.setConnectionTimeout(15000);
        clientConfiguration.setSocketTimeout(15000);
        clientConfiguration.setMaxConcurrentRequest(5);
        clientConfiguration.setMaxErrorRetry(3);
        OSSLog.enableLog();
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        this.uploader.ossClient = new OSSClient(this.uploader.activity.getApplicationContext(), this.uploader.endpoint, credentialProvider, clientConfiguration);
        OssUploader target = this.uploader;
        String path = this.filePath;
        OssUploader.UploadCallback uploadCallback = this.callback;
        File file = new File(path);
        String fileHash = null;
        // MD5 of the file content, used as the object name
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            int length = digest.length;
            // Each byte becomes two lowercase hex digits; for example, 10 gives "0a" and -1 gives
            // "ff". The 16-byte MD5 digest therefore yields a 32-character hash.
            for (int i = 0; i < length; i++) {
                sb.append(String.format("%02x", Byte.valueOf(digest[i])));
            }
            fileHash = sb.toString();

        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            // A hashing failure stops here without uploading and is reported the same way as a
            // credential error.
            onError(0, e.getMessage());
            return;
        }
        // Identical file content always maps to the same key, of the form "audio/" plus 32 hex
        // digits plus ".m4a".
        final String objectKey = "audio/" + fileHash + ".m4a";
        PutObjectRequest putObjectRequest = new PutObjectRequest(target.bucket, objectKey, path);
        putObjectRequest.setProgressCallback(new UploadProgressListener());
        target.ossClient.asyncPutObject(putObjectRequest, new UploadCompletedCallback(target, uploadCallback,objectKey, fileHash));
    }

    @Override
    public final void onError(int code, String message) {
        // The constructor accepts only an StsCallbackState, so this cast holds.
        final StsCallbackState state = (StsCallbackState) this.callback;
        if (!MemoryCache.getInstance().contains(state.task.taskId)) {
            ((PlayActivity.SubtitleListener) state.callback).onError("Audio upload failed");
        }
    }
}
