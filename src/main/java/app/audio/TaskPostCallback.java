/*
 * Handles the server's reply to posting a subtitle task. On success it logs the reply and starts
 * querying the task's result through AudioExtractor.queryTask, passing on the same extractor, task
 * and callback. On error it reports "Query failed" to the player's listener. Both paths do nothing
 * once MemoryCache holds the task id.
 */
package app.audio;

import android.util.Log;

import com.rentafen.xzimu.activity.PlayActivity;

import org.json.JSONObject;

import app.model.AudioClipRequest;

/**
 * Reply of /task/post: the task is queued on the server, so its result is queried from now on.
 */
public final class TaskPostCallback implements ApiClient.ApiCallback {
    public final AudioExtractor extractor;
    public final AudioClipRequest task;
    public final AudioExtractor.ExtractCallback callback;

    public TaskPostCallback(AudioExtractor extractor, AudioClipRequest task, AudioExtractor.ExtractCallback callback) {
        this.extractor = extractor;
        this.task = task;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject jsonObject, String message) {
        if (!MemoryCache.getInstance().contains(this.task.taskId)) {
            Log.e("XTAG", "step 3: post task " + jsonObject.toString());
            AudioExtractor.queryTask(this.extractor, this.task, this.callback);
        }
    }

    @Override
    public final void onError(int code, String message) {
        // The callback must be a PlayActivity.SubtitleListener, or this cast throws
        // ClassCastException.
        if (!MemoryCache.getInstance().contains(this.task.taskId)) {
            ((PlayActivity.SubtitleListener) this.callback).onError("Query failed");
        }
    }
}
