// Stand-in for ffmpeg-kit's FFmpegKitConfig (ffmpeg-kit is not served): splits a command line the way
// ffmpeg-kit does and cancels a run by its session id, which ends its ffmpeg process.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FFmpegKitConfig {
    /**
     * The ffmpeg processes still running, by session id.
     */
    public static final Map<Long, Process> processes = new ConcurrentHashMap<>();

    private FFmpegKitConfig() {
    }

    /**
     * Ends the process of the given session. A session that has already ended is left alone.
     */
    public static void nativeFFmpegCancel(long sessionId) {
        Process process = processes.remove(sessionId);
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Splits at spaces outside quotes. Single or double quotes group an argument and are dropped,
     * a quote preceded by a backslash is kept as it is, and a quote inside the other kind of
     * quotes is an ordinary character.
     */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean escaped = i > 0 && command.charAt(i - 1) == '\\';
            if (c == ' ' && !inSingle && !inDouble) {
                if (current.length() > 0) {
                    arguments.add(current.toString());
                    current.setLength(0);
                }
            } else if (c == '\'' && !escaped && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !escaped && !inSingle) {
                inDouble = !inDouble;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
