/*
 * Periodic timer task that keeps subtitle audio requested ahead of the playhead. Each tick checks
 * the PlayActivity's state, works out the next range from its rangeEnd relative to the playhead,
 * and fills an AudioClipRequest with the language pair, a random task id and start and end in
 * milliseconds. The request goes to the activity's AudioExtractor, from the audio path or local
 * file, or, for network video, by running FFmpegKit asynchronously to cut an m4a clip whose result
 * goes through ProcessResultHandler. The activity's subtitleGenerating flag and rangeEnd are the
 * shared state that blocks overlapping requests and moves the window forward.
 */
package app.ui.callbacks;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.rentafen.xzimu.activity.PlayActivity;

import app.audio.AudioExtractor;
import app.audio.CallbackRunnable;
import app.audio.ClipJob;
import app.audio.MainHandler;
import app.audio.MediaUtils;
import app.audio.MemoryCache;
import app.audio.ProcessResultHandler;
import com.arthenica.ffmpegkit.FFmpegKit;
import app.model.AudioClipRequest;
import app.model.AudioSegment;
import com.arthenica.ffmpegkit.FFmpegSession;
import app.util.PathUtils;

import java.io.File;
import java.util.TimerTask;
import java.util.UUID;

public final class AudioClipTask extends TimerTask {
    public final PlayActivity activity;

    public AudioClipTask(PlayActivity activity) {
        this.activity = activity;
    }

    /**
     * Each tick runs on the Timer's own thread, not the main thread; the FFmpeg branch hands its
     * results to the activity's main handler.
     */
    @Override
    public final void run() {
        PlayActivity act = activity;
        // The tick does nothing until media is ready, the activity is in the foreground and no
        // request is in flight; the flag is set below before dispatch, so later ticks return here
        // while it stays true.
        if (!act.mediaReady) {
            return;
        }
        if (!act.inForeground) {
            return;
        }
        if (act.subtitleGenerating) {
            return;
        }

        long pos = act.getPosition();
        // Once the requested range has reached the end of the media, there is nothing left to
        // request.
        if (act.rangeEnd >= act.getDuration()) {
            return;
        }
        // The playhead has passed everything requested, for example after a forward seek, so the
        // window restarts at the playhead and buffering is flagged; diff is then 0 and the first
        // branch below applies.
        if (act.rangeEnd < pos) {
            act.rangeEnd = pos;
            act.rangeStart = pos;
            act.bufferingNeeded = true;
        }

        long preLoadTimeInSec = 30;
        long endPosition = act.rangeEnd;
        long diff = endPosition - pos;
        long previousEnd = endPosition;
        long startPosition = endPosition;

        // Request 30s ahead when close to the playhead, 60s when further ahead, nothing beyond 2 minutes
        if (diff < 15000) {
            endPosition += 30 * 1000;
        } else if (diff < 120000) {
            preLoadTimeInSec = 60;
            endPosition += 60 * 1000;
        } else {
            return;
        }

        // Example: playhead 100000 and rangeEnd 110000 give diff 10000 and an end of 140000; in a
        // 125000 ms video the end is clamped to 125000.
        if (endPosition >= act.getDuration()) {
            endPosition = act.getDuration();
        }

        // Start at the subtitle crossing the boundary, going back at most 6 seconds
        // Example: range end 90000 with a subtitle starting at 86500 gives a start of 86500. If
        // that subtitle began at 80000, the start is limited to 84000.
        AudioSegment segment = PlayActivity.findSubtitleAt(act, act.rangeEnd - 1000);
        if (segment != null) {
            long offsetA = previousEnd - 6000;
            long offsetB = segment.startTime;
            act.rangeEnd = offsetB > offsetA ? offsetB : offsetA;
        }

        // The 6-second step back can go below zero near the start of the media, so the start is
        // floored at 0.
        if (act.rangeEnd < 0) {
            act.rangeEnd = 0;
        }
        startPosition = act.rangeEnd;
        Log.e("XTAG", "size: " + preLoadTimeInSec + ", startPosition: " + startPosition / 1000 + ", endPosition: " + endPosition / 1000 + ", currentPosition: " + pos / 1000);
        AudioClipRequest req = new AudioClipRequest();
        req.fromLang = act.sourceLanguage;
        req.toLang = act.targetLanguage;
        String uuid = UUID.randomUUID().toString();
        req.taskId = uuid;
        req.start = startPosition;
        req.end = endPosition;

        System.currentTimeMillis();

        // rangeEnd moves to the new end before extraction starts, so the next tick measures diff
        // from there.
        act.rangeEnd = endPosition;
        act.subtitleGenerating = true;
        act.subtitleTaskId = req.taskId;

        // The audio source is chosen in order: a separate audio path when set, the network stream
        // for network video, otherwise the local file path.
        if (act.audioPath != null && !act.audioPath.isEmpty()) {
            act.subtitleHelper.extractAudio(req, act.audioPath, act.subtitleCallback);
        } else if (act.networkVideo) {
            // Cut the audio of the requested range out of the stream with FFmpeg
            AudioExtractor helper = act.subtitleHelper;
            String videoUrl = act.videoUri.toString();
            AudioExtractor.ExtractCallback callback = act.subtitleCallback;
            File audioDir = new File(helper.activity.getCacheDir(), "audios");
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }

            MemoryCache mc = MemoryCache.getInstance();
            if (mc.contains(req.taskId)) {
                return;
            }

            MainHandler mh = helper.processor;
            String tid = req.taskId;
            long start = req.start;
            long duration = req.end - start;
            ClipJob job = new ClipJob(helper, req, callback);
            String fileName = UUID.randomUUID().toString() + ".m4a";
            // The clip is written under the cache directory's audios folder with a random .m4a
            // name.
            String outPath = PathUtils.concat(new StringBuilder(audioDir.getPath()), File.separator, fileName);
            File outFile = new File(outPath);

            // When the output file already exists, the job's callback is posted through the main
            // handler with that path and FFmpeg is not run.
            if (outFile.exists()) {
                mh.handler.post(new CallbackRunnable(job, outPath, 1));
                return;
            }

            // FFmpeg gets seconds as decimal strings, for example a start of 107000 ms becomes
            // "107.0" and a 33000 ms duration becomes "33.0".
            String startSec = String.valueOf((double) start / 1000.0);
            String durationSec = String.valueOf((double) duration / 1000.0);
            String ua = MediaUtils.userAgent;

            // A fixed browser user-agent string is used when MediaUtils.userAgent is null or
            // empty.
            if (StringUtils.isNullOrEmpty(ua)) {
                ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1";
            }

            // Audio only (-vn), resampled to 16 kHz, AAC at 32 kbit/s. Placing -ss before -i seeks
            // in the input. Each value is an argument of its own, so quotes in the address stay in it.
            String[] cmd = {"-user_agent", ua, "-ss", startSec, "-i", videoUrl, "-t", durationSec, "-vn", "-b:a", "32k", "-ar", "16000", "-c:a", "aac", outPath};
            // The session runs in the background; ProcessResultHandler receives the main handler,
            // the job and the output path to report the result.
            FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(cmd, new ProcessResultHandler(mh, job, outPath, 1));
            Long sessionId = session.sessionId;
            // The session id is stored under the task id, so the running FFmpeg session can be
            // found later from the request's taskId.
            MemoryCache.getInstance().timestamps.put(tid, sessionId);
        } else {
            AudioExtractor helper = act.subtitleHelper;
            String localPath = act.localPath;
            helper.extractAudio(req, localPath, act.subtitleCallback);
        }

    }
}
