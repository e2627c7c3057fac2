package app.audio;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

public final class UploadProgressListener implements OSSProgressCallback {
    @Override
    public final void onProgress(Object request, long currentSize, long totalSize) {
    }
}
