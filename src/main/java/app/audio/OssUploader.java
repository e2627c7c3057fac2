/*
 * Holds the OSS client, endpoint and bucket used for uploads. The endpoint and bucket start empty
 * and ossClient stays null until StsTokenCallback fills them in.
 */
package app.audio;

import android.app.Activity;

import com.alibaba.sdk.android.oss.OSS;

public final class OssUploader {
    public interface UploadCallback {}

    public OSS ossClient;
    public Activity activity;
    public String endpoint = "";
    public String bucket = "";

    public OssUploader(Activity activity) {
        this.activity = activity;
    }

}
