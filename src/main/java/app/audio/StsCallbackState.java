package app.audio;

import app.model.AudioClipRequest;

/**
 * What the upload of one extracted clip carries to its completion: the extractor that goes on
 * with the task, the task itself and the player's callback.
 */
public final class StsCallbackState implements OssUploader.UploadCallback {
    public final AudioExtractor extractor;
    public final AudioClipRequest task;
    public final AudioExtractor.ExtractCallback callback;

    public StsCallbackState(AudioExtractor extractor, AudioClipRequest task, AudioExtractor.ExtractCallback callback) {
        this.extractor = extractor;
        this.task = task;
        this.callback = callback;
    }
}
