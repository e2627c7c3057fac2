// Stand-in for ffmpeg-kit's FFmpegSession (ffmpeg-kit is not served): one ffmpeg run.
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    /**
     * The id FFmpegKitConfig.nativeFFmpegCancel takes.
     */
    public final Long sessionId;
    /**
     * Null while the run goes on, or when ffmpeg could not be started.
     */
    public volatile ReturnCode returnCode;

    public FFmpegSession(long sessionId) {
        this.sessionId = sessionId;
    }
}
