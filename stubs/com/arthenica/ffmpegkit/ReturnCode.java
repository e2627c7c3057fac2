// Stand-in for ffmpeg-kit's ReturnCode (ffmpeg-kit is not served): the exit code of one ffmpeg run.
package com.arthenica.ffmpegkit;

public final class ReturnCode {
    public final int value;

    public ReturnCode(int value) {
        this.value = value;
    }
}
