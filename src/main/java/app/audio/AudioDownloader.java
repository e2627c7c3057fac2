package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.fragment.violation.DispatchRunnable;
import app.ui2.CallbackWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import t3.t_2;
import tasks.IndexedRunnable;

public final class AudioDownloader {
    public String url;
    public String path;
    public DownloadListener listener;

    public interface DownloadListener {}

    public AudioDownloader(String url, String path, CallbackWrapper listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    public static String resolveRedirect(String url) {
        t_2.a_2 clientBuilder = new t_2.a_2();
        clientBuilder.h = true;
        clientBuilder.i = true;
        t_2 client = new t_2(clientBuilder);

        t3.v_2.a_2 requestBuilder = new t3.v_2.a_2();
        requestBuilder.e(url);
        requestBuilder.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.167 Safari/537.36");
        requestBuilder.a("Accept-Language", "zh-CN,zh;q=0.9");
        requestBuilder.a("Accept-Encoding", "gzip, deflate, br");
        requestBuilder.a("Accept", "application/json, text/plain, */*");
        requestBuilder.a("Referer", "https://www.bilibili.com/");
        t3.v_2 request = requestBuilder.b();
        t3.a0_2 response = new x3.e_2(client, request, false).e();
        if (response.t()) {
            String finalUrl = response.a.b.i;
            t3.b0_2 body = response.g;
            if (body != null) {
                body.close();
            }
            Log.e("XTAG", "final URL:" + finalUrl);
            return finalUrl;
        }
        return url;
    }

    public final void download(String url) throws IOException {
        t_2 client = new t_2();

        t3.v_2.a_2 requestBuilder = new t3.v_2.a_2();
        requestBuilder.e(url);
        requestBuilder.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.167 Safari/537.36");
        requestBuilder.a("Accept-Language", "zh-CN,zh;q=0.9");
        requestBuilder.a("Accept-Encoding", "gzip, deflate, br");
        requestBuilder.a("Accept", "application/json, text/plain, */*");
        requestBuilder.a("Referer", "https://www.bilibili.com/");
        t3.v_2 request = requestBuilder.b();
        t3.a0_2 response = new x3.e_2(client, request, false).e();
        if (!response.t()) {
            throw new IOException("Failed to download audio: " + response.c);
        }
            try (t3.b0_2 body = response.g;
                 InputStream inputStream = body != null ? body.byteStream() : null;
                 FileOutputStream outputStream = new FileOutputStream(new File(this.path))) {

                if (inputStream == null) {
                    throw new IOException("Failed to get input stream from response");
                }

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                final String filePath = this.path;
                new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 4, filePath));
            } catch (IOException e) {
                final String errorMsg = "Failed to save audio file: " + e.getMessage();
                new Handler(Looper.getMainLooper()).post(new IndexedRunnable(this, 5, errorMsg));
            }


    }
}
