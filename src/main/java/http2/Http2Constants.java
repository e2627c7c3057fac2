package http2;

import ffmpeg.FfmpegRunner;

public interface Http2Constants {
    /**
     * One shared instance, created once when the interface is initialized.
     */
    public static final FfmpegRunner CONNECTION_PREFACE = new FfmpegRunner();
}
