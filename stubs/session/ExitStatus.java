// Stand-in for ffmpeg-kit's ReturnCode (ffmpeg-kit is not served): the exit code of one ffmpeg run.
package session;

public final class ExitStatus {
    public final int code;

    public ExitStatus(int code) {
        this.code = code;
    }
}
