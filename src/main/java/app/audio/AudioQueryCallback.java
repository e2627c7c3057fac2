/*
 * Handles each reply from the task query endpoint, either finishing subtitle generation or polling
 * again. When status is DONE, index-paired entries of the origin and trans arrays become
 * AudioSegment objects. These are added to the activity behind the callback, and the activity's
 * buffering and generating flags are cleared. Any other status schedules another queryTask one
 * second later. Each handler first checks MemoryCache for the task id and stays silent when it is
 * present, which also stops the polling.
 */
package app.audio;

import android.os.Handler;
import android.util.Log;

import com.rentafen.xzimu.activity.PlayActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AudioClipRequest;
import app.model.AudioSegment;

public final class AudioQueryCallback implements ApiClient.ApiCallback {
    public final AudioExtractor extractor;
    public final AudioClipRequest task;
    public final AudioExtractor.ExtractCallback callback;

    public AudioQueryCallback(AudioExtractor extractor, AudioClipRequest task, AudioExtractor.ExtractCallback callback) {
        this.extractor = extractor;
        this.task = task;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject jsonObject, String message) {
        if (!MemoryCache.getInstance().contains(this.task.taskId)) {
            Log.e("XTAG", "step 4: query loop " + jsonObject.toString());
            try {
                // getJSONArray throws when either array is absent, and this happens before status
                // is checked, so such a reply is reported as a parsing error even while the task
                // is still running.
                JSONArray origin = jsonObject.getJSONArray("origin");
                JSONArray trans = jsonObject.getJSONArray("trans");
                if (jsonObject.getString("status").equals("DONE")) {
                    ArrayList segments = new ArrayList();
                    if (origin != null
                            && trans != null
                            && trans.length() > 0) {
                        // Entries are paired by index. If trans has fewer entries than origin,
                        // getJSONObject throws and the whole reply is reported as a parsing error.
                        // An empty trans leaves the segment list empty.
                        for (int i = 0; i < origin.length(); i++) {
                            JSONObject originItem = origin.getJSONObject(i);
                            JSONObject transItem = trans.getJSONObject(i);
                            AudioSegment segment = new AudioSegment();
                            segment.startTime = originItem.getInt("start");
                            segment.endTime = originItem.getInt("end");
                            segment.sourceText = originItem.getString("text");
                            segment.targetText = transItem.getString("text");
                            segments.add(segment);
                        }
                    }
                    // The callback must be a PlayActivity.SubtitleListener, otherwise this cast
                    // throws.
                    PlayActivity.SubtitleListener listener = (PlayActivity.SubtitleListener) this.callback;
                    if (segments.size() > 0) {
                        listener.activity.subtitles.addAll(segments);
                    }
                    // The flags are cleared even when no segments were produced, so generation
                    // ends without subtitles in that case.
                    listener.activity.bufferingNeeded = false;
                    listener.activity.subtitleGenerating = false;
                    return;
                }
                // not finished yet: query again in a second
                new Handler().postDelayed(() -> AudioExtractor.queryTask(extractor, task, callback),1000);
            } catch (JSONException e) {
                ((PlayActivity.SubtitleListener) this.callback).onError("Parsing error");
            }
        }
    }

    @Override
    public final void onError(int code, String message) {
        if (!MemoryCache.getInstance().contains(this.task.taskId)) {
            ((PlayActivity.SubtitleListener) this.callback).onError("Query failed");
        }
    }
}
