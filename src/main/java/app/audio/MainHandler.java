/*
 * Holds a Handler bound to the given context's main looper, so callbacks running on other threads
 * can post results to the main thread.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;

public final class MainHandler {
     public interface ResultCallback {
        void onResult(String path);
    }

    /**
     * Handler用于切换到主线程
     */
    public Handler handler;

    /**
     * 构造函数，初始化Handler
     */
    public MainHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }


}
