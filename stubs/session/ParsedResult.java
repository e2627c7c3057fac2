// Stand-in for ffmpeg-kit's FFmpegSession (ffmpeg-kit is not served): one ffmpeg run.
package session;

public final class ParsedResult {
    /**
     * The id FFmpegKitConfig.nativeFFmpegCancel takes.
     */
    public final Long sessionId;
    /**
     * Null while the run goes on, or when ffmpeg could not be started.
     */
    public volatile ExitStatus exitStatus;

    public ParsedResult(long sessionId) {
        this.sessionId = sessionId;
    }
}
