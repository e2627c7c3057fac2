/*
 * Fetches remote audio over HTTP with OkHttp, sending the same fixed browser-style headers on
 * every request. resolveRedirect is a static helper that follows redirects and returns the address
 * of the last request made. download streams a response body into the file at the path given to
 * the constructor. Both calls block on the network, so they must run off the main thread. download
 * reports its outcome to the main thread as posted runnables, one for a saved file and one for a
 * write failure.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.tasks.DispatchRunnable;
import app.fragment.CallbackWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tasks.IndexedRunnable;

public final class AudioDownloader {
    public String url;
    /**
     * Destination file for download. FileOutputStream creates the file or truncates an existing
     * one.
     */
    public String path;
    public DownloadListener listener;

    public interface DownloadListener {}

    public AudioDownloader(String url, String path, CallbackWrapper listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    /**
     * Blocking call. The client follows redirects, including switches between http and https, so
     * response.request() is the final hop. For a non-success status the input URL is returned
     * unchanged.
     */
    public static String resolveRedirect(String url) throws IOException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.followRedirects(true);
        clientBuilder.followSslRedirects(true);
        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.167 Safari/537.36");
        requestBuilder.addHeader("Accept-Language", "zh-CN,zh;q=0.9");
        requestBuilder.addHeader("Accept-Encoding", "gzip, deflate, br");
        requestBuilder.addHeader("Accept", "application/json, text/plain, */*");
        requestBuilder.addHeader("Referer", "https://www.bilibili.com/");
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            String finalUrl = response.request().url().toString();
            ResponseBody body = response.body();
            // The body is closed without being read, because only the final address is wanted;
            // closing it releases the connection.
            if (body != null) {
                body.close();
            }
            Log.e("XTAG", "final URL:" + finalUrl);
            return finalUrl;
        }
        response.close();
        return url;
    }

    public final void download(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.167 Safari/537.36");
        requestBuilder.addHeader("Accept-Language", "zh-CN,zh;q=0.9");
        requestBuilder.addHeader("Accept-Encoding", "gzip, deflate, br");
        requestBuilder.addHeader("Accept", "application/json, text/plain, */*");
        requestBuilder.addHeader("Referer", "https://www.bilibili.com/");
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        // A non-success status is thrown to the caller rather than posted to the main thread,
        // unlike the write failures below.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Failed to download audio: " + response.code());
        }
            // Resources close in reverse order. A null inputStream is allowed here because
            // try-with-resources skips null resources.
            try (ResponseBody body = response.body();
                 InputStream inputStream = body != null ? body.byteStream() : null;
                 FileOutputStream outputStream = new FileOutputStream(new File(this.path))) {

                // The catch below handles this IOException, so it reaches the posted error
                // runnable as "Failed to save audio file: Failed to get input stream from
                // response".
                if (inputStream == null) {
                    throw new IOException("Failed to get input stream from response");
                }

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // Posted only after the whole body has been copied, so the receiver always sees a
                // complete file at this.path.
                new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 4, this.path));
            } catch (IOException e) {
                final String errorMsg = "Failed to save audio file: " + e.getMessage();
                new Handler(Looper.getMainLooper()).post(new IndexedRunnable(this, 5, errorMsg));
            }


    }
}
