// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback (ffmpeg-kit is not served).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    /**
     * Called on FFmpegKit's background thread once the ffmpeg run has ended.
     */
    void apply(FFmpegSession session);
}
