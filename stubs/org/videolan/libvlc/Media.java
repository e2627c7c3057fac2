// Stand-in for libVLC's org.videolan.libvlc.Media (libVLC's native player can't run on the JVM): a
// media location with its options, whose length is read with Debian's ffprobe.
package org.videolan.libvlc;

import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Media {
    public static final String FFPROBE = "/usr/bin/ffprobe";
    private static final String USER_AGENT_OPTION = ":http-user-agent=";

    final LibVLC libVLC;
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalArgumentException("LibVLC is null or released");
        }
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * The length in milliseconds, or -1 when ffprobe can't open the media or reports no length.
     * A content uri is read through its _data path; other uris are handed to ffprobe as they are.
     * It blocks, so it is called off the main thread.
     */
    long probeLength() {
        String input = inputPath();
        if (input == null) {
            return -1;
        }
        List<String> command = new ArrayList<>();
        command.add(FFPROBE);
        command.add("-v");
        command.add("error");
        command.add("-show_entries");
        command.add("format=duration");
        command.add("-of");
        command.add("default=noprint_wrappers=1:nokey=1");
        for (String option : options) {
            if (option.startsWith(USER_AGENT_OPTION)) {
                command.add("-user_agent");
                command.add(option.substring(USER_AGENT_OPTION.length()));
            }
        }
        command.add(input);
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            // The answer is one short line, which fits in the pipe while ffprobe runs.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy();
                return -1;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            if (process.exitValue() != 0) {
                return -1;
            }
            return Math.round(Double.parseDouble(output.toString().trim()) * 1000.0);
        } catch (IOException | NumberFormatException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private String inputPath() {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return uri.getPath();
        }
        if (scheme.equals("content")) {
            try (Cursor cursor = libVLC.appContext.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            }
            return null;
        }
        return uri.toString();
    }
}
