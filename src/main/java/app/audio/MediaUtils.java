package app.audio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class MediaUtils {
    /** User-Agent of the last page request seen by the in-app browser; FFmpeg sends it for streams. */
    public static String userAgent = "";

    /**
     * Stores the page addresses and the Bugly app id of an /apps/config reply under their SP_ keys.
     */
    public static void saveUrls(PrefsStore prefs, JSONObject config) throws JSONException {
        prefs.putString("SP_guideUrl", config.getString("guideUrl"));
        prefs.putString("SP_protocolUrl", config.getString("protocolUrl"));
        prefs.putString("SP_policyUrl", config.getString("policyUrl"));
        prefs.putString("SP_vipServiceUrl", config.getString("vipServiceUrl"));
        prefs.putString("SP_contactUsUrl", config.getString("contactUsUrl"));
        prefs.putString("SP_aboutUsUrl", config.getString("aboutUsUrl"));
        prefs.putString("SP_buglyAppid", config.getString("buglyAppid"));
    }

    /** Shakes the view sideways, to point at a box that still has to be ticked. */
    public static void shakeCheckBox(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
        animation.setDuration(500);
        animation.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(animation);
    }

    /** Milliseconds as mm:ss, or h:mm:ss from one hour on. */
    public static String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String formatDuration(long millis) {
        return formatTime(millis);
    }

    /** The duration of a local video file, formatted; "00:00" when it can't be read. */
    public static String getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return formatDuration(duration == null ? 0L : Long.parseLong(duration));
        } catch (RuntimeException e) {
            return formatDuration(0L);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The file's size in B, KB, MB or GB. */
    public static String formatFileSize(File file) {
        double size = file.length();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + " B" : String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** Whether the file's extension names a video type. */
    public static boolean isVideoFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null && mimeType.startsWith("video/");
    }

    /** The display name of a content Uri, or null when the provider gives none. */
    public static String getFileName(ContentResolver contentResolver, Uri uri) {
        try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
