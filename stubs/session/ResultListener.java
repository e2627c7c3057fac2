// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback (ffmpeg-kit is not served).
package session;

public interface ResultListener {
    /**
     * Called on the runner's background thread once the ffmpeg run has ended.
     */
    void onResult(ParsedResult result);
}
