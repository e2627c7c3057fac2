/*
 * Sits between audio extraction and the next step: a cancelled task stops silently, a failed
 * extraction reports an error, and a success records the file path on the task before passing it
 * on to AudioExtractor.requestSts.
 */
package app.audio;

import android.util.Log;

import com.rentafen.xzimu.activity.PlayActivity;

import app.model.AudioClipRequest;

/**
 * Receives the audio file that FFmpeg cut for one subtitle task (null when FFmpeg failed) and
 * starts its upload.
 */
public final class ClipJob implements MainHandler.ResultCallback {
    public final AudioExtractor extractor;
    public final AudioClipRequest task;
    public final AudioExtractor.ExtractCallback callback;

    public ClipJob(AudioExtractor extractor, AudioClipRequest task, AudioExtractor.ExtractCallback callback) {
        this.extractor = extractor;
        this.task = task;
        this.callback = callback;
    }

    @Override
    public final void onResult(String path) {
        // A task id present in MemoryCache flags was cancelled, so nothing is reported, not even a
        // failure.
        if (!MemoryCache.getInstance().contains(this.task.taskId)) {
            if (path == null) {
                ((PlayActivity.SubtitleListener) this.callback).onError("Audio upload failed");
                return;
            }
            Log.e("XTAG", "step 1: extract audio " + path);
            // The path is stored on the shared task object, so later steps see it.
            this.task.audioPath = path;
            AudioExtractor.requestSts(this.extractor, this.task, this.callback);
        }
    }
}
