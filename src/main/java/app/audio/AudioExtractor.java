/*
 * Starts the steps that turn a span of a media file into subtitles. These steps cut the span into
 * a small AAC file with FFmpegKit, ask the server for upload credentials, and query the server for
 * a task's result. Each entry point first checks MemoryCache for the task id and does nothing when
 * it is present. The activity, uploader and main-thread handler created in the constructor are
 * shared with the callbacks that carry each step forward.
 */
package app.audio;

import android.app.Activity;
import android.util.Log;

import com.rentafen.xzimu.activity.PlayActivity;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import com.arthenica.ffmpegkit.FFmpegKit;
import app.model.AudioClipRequest;
import com.arthenica.ffmpegkit.FFmpegSession;

public final class AudioExtractor {
    public Activity activity;
    public OssUploader uploader;
    public MainHandler processor;

    public interface ExtractCallback {}

    public AudioExtractor(Activity activity) {
        this.activity = activity;
        this.uploader = new OssUploader(activity);
        this.processor = new MainHandler(activity);
    }

    /**
     * Posts an empty body to /apps/sts. StsTokenCallback then uploads the file at task.audioPath,
     * while StsCallbackState carries the extractor, task and callback along to the later steps.
     */
    public static void requestSts(final AudioExtractor extractor, final AudioClipRequest task, final ExtractCallback callback) {
        if (!MemoryCache.getInstance().contains(task.taskId)) {
            OssUploader uploader = extractor.uploader;
            String audioPath = task.audioPath;
            StsCallbackState state = new StsCallbackState(extractor, task, callback);
            ApiClient.postRequest(uploader.activity, "/apps/sts", new HashMap<>(), new StsTokenCallback(uploader, audioPath, state));
        }
    }

    /**
     * Asks /task/query for the result keyed by task.fileHash, so the hash must already be set;
     * UploadCompletedCallback stores it after the upload.
     */
    public static void queryTask(final AudioExtractor extractor, final AudioClipRequest task, final ExtractCallback callback) {
        if (!MemoryCache.getInstance().contains(task.taskId)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("fileHash", task.fileHash);
            ApiClient.postRequest(extractor.activity, "/task/query", params, new AudioQueryCallback(extractor, task, callback));
        }
    }

    public final void extractAudio(final AudioClipRequest task, final String path, final ExtractCallback callback) {
        // Clips are written to an audios folder under the app cache directory, which is created on
        // first use.
        File audioDir = new File(this.activity.getCacheDir(), "audios");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        if (!MemoryCache.getInstance().contains(task.taskId)) {
            Log.e("XTAG", "extract audio from file:" + path);
            MainHandler handler = processor;
            String taskId = task.taskId;
            String outputDir = audioDir.getPath();
            long start = task.start;
            // The ffmpeg times are start and duration divided by 1000. For example, start 1500 and
            // end 4000 give -ss 1.5 and -t 2.5.
            long duration = task.end - start;
            ClipJob resultCallback = new ClipJob(this, task, callback);
            String fileName = UUID.randomUUID().toString() + ".aac";
            String outputPath = outputDir + File.separator + fileName;
            // If a file already exists at the output path, the result callback is posted with that
            // path directly and FFmpeg is not run.
            if (new File(outputPath).exists()) {
                handler.handler.post(new CallbackRunnable(resultCallback, outputPath, 0));
            } else {
                // -vn drops any video stream, and the audio is re-encoded as AAC at 32 kbit/s and
                // 16 kHz using four threads. Placing -ss before -i makes ffmpeg seek in the input
                // before decoding.
                String command = " -ss " + String.valueOf(start / 1000.0) + " -i \"" + path + "\" -t " + String.valueOf(duration / 1000.0)
                        + " -vn -b:a 32k -ar 16000 -c:a aac -threads 4 " + outputPath;
                Log.e("XTAG", "cmd: " + command);
                // Runs asynchronously. ProcessResultHandler, created with code 0, reports success
                // or failure through the shared MainHandler.
                FFmpegSession session = FFmpegKit.executeAsync(command, new ProcessResultHandler(handler, resultCallback, outputPath, 0));
                MemoryCache cache = MemoryCache.getInstance();
                Long sessionId = session.sessionId;
                // remember the running session for this task
                cache.timestamps.put(taskId, sessionId);
            }
        }
    }


}
