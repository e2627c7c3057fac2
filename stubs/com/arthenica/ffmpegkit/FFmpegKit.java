// Stand-in for ffmpeg-kit's FFmpegKit.executeAsync and executeWithArgumentsAsync (ffmpeg-kit is not
// served): runs Debian's ffmpeg with the same arguments; the process's exit code is the result.
package com.arthenica.ffmpegkit;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;


public final class FFmpegKit {
    public static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final AtomicLong nextSessionId = new AtomicLong(1);

    private FFmpegKit() {
    }

    /**
     * Starts ffmpeg at once, so the returned session can be cancelled right away, and waits for it
     * on a background thread; the listener is called there once it has ended.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback listener) {
        return executeWithArgumentsAsync(FFmpegKitConfig.parseArguments(command), listener);
    }

    /**
     * As executeAsync, with the arguments already apart, so none is split or unquoted.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback listener) {
        FFmpegSession session = new FFmpegSession(nextSessionId.getAndIncrement());
        List<String> commandLine = new ArrayList<>();
        commandLine.add(FFMPEG);
        commandLine.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(commandLine)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = null;
        try {
            process = builder.start();
            FFmpegKitConfig.processes.put(session.sessionId, process);
            // ffmpeg reads no console input here: a question such as whether to overwrite an
            // existing output file gets end of input, which ffmpeg treats as no.
            process.getOutputStream().close();
        } catch (IOException e) {
            // Either ffmpeg could not be started, which leaves returnCode null, or its input was
            // closed already.
        }
        final Process started = process;
        Thread waiter = new Thread(() -> {
            if (started != null) {
                while (true) {
                    try {
                        session.returnCode = new ReturnCode(started.waitFor());
                        break;
                    } catch (InterruptedException e) {
                        // keep waiting: the run ends only with its process
                    }
                }
                FFmpegKitConfig.processes.remove(session.sessionId);
            }
            if (listener != null) {
                listener.apply(session);
            }
        }, "ffmpeg-session-" + session.sessionId);
        waiter.setDaemon(true);
        waiter.start();
        return session;
    }
}
