package app.audio;

import android.os.Handler;
import android.os.Looper;

import app.tasks.TargetActionRunnable;

import app.fragment.CallbackWrapper;
import app.fragment.VideoUrlCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the streams of a bilibili video from its share link. A progressive stream (video with
 * sound) goes to onComplete; for a DASH video the audio track is downloaded first, and the video
 * address, kept in capturedUrl, is played with the downloaded audio (DispatchRunnable kind 4).
 * The API's address is the system property xzimu.bili.api, else bilibili's own.
 */
public final class NetworkManager {
    public abstract static class DownloadCallback {
        /** The /video/url reply handler whose fragment plays the result. */
        public final VideoUrlCallback outer;
        /** The DASH video address that the downloaded audio belongs to. */
        public String capturedUrl;

        public DownloadCallback(VideoUrlCallback outer) {
            this.outer = outer;
        }

        public abstract void onComplete(String videoUrl);

        public abstract void onError(String errorMessage);
    }

    public final ExecutorService executor = Executors.newCachedThreadPool();

    public final void getBiliVideoUrl(String url, DownloadCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Share links (b23.tv) redirect to the video page, whose address holds the BV id and
            // the part number p.
            String pageUrl = AudioDownloader.resolveRedirect(url);
            Matcher bvMatcher = Pattern.compile("BV[0-9A-Za-z]{10}").matcher(pageUrl);
            if (!bvMatcher.find()) {
                handler.post(() -> callback.onError(""));
                return;
            }
            String bvid = bvMatcher.group();
            Matcher partMatcher = Pattern.compile("[?&]p=(\\d+)").matcher(pageUrl);
            int part = partMatcher.find() ? Integer.parseInt(partMatcher.group(1)) : 1;
            String api = System.getProperty("xzimu.bili.api", "https://api.bilibili.com");
            JSONArray pages = getJson(api + "/x/web-interface/view?bvid=" + bvid)
                    .getJSONObject("data").getJSONArray("pages");
            long cid = pages.getJSONObject(Math.min(part, pages.length()) - 1).getLong("cid");
            JSONObject play = getJson(api + "/x/player/playurl?bvid=" + bvid + "&cid=" + cid + "&fnval=16")
                    .getJSONObject("data");
            if (!play.has("dash")) {
                String videoUrl = play.getJSONArray("durl").getJSONObject(0).getString("url");
                handler.post(() -> callback.onComplete(videoUrl));
                return;
            }
            JSONObject dash = play.getJSONObject("dash");
            callback.capturedUrl = dash.getJSONArray("video").getJSONObject(0).getString("baseUrl");
            String audioUrl = dash.getJSONArray("audio").getJSONObject(0).getString("baseUrl");
            File audioDir = new File(callback.outer.fragment.requireContext().getCacheDir(), "audios");
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            String audioPath = new File(audioDir, bvid + "_" + cid + ".m4a").getPath();
            new TargetActionRunnable(9, new AudioDownloader(audioUrl, audioPath, new CallbackWrapper(callback))).run();
        } catch (IOException | JSONException | RuntimeException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            handler.post(() -> callback.onError(message));
        }
    }

    private static JSONObject getJson(String url) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.167 Safari/537.36")
                .header("Referer", "https://www.bilibili.com/")
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code: " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            if (json.getInt("code") != 0) {
                throw new IOException(json.optString("message"));
            }
            return json;
        }
    }
}
