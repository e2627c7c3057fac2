/*
 * Receives upload progress callbacks from the OSS client and ignores them.
 */
package app.audio;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

public final class UploadProgressListener implements OSSProgressCallback {
    @Override
    public final void onProgress(Object request, long currentSize, long totalSize) {
    }
}
