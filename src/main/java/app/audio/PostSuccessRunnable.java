/*
 * Forwards the extracted path to the given Handler, wrapped as IndexedRunnable kind 6 with the
 * callback, rather than calling the callback on the current thread.
 */
package app.audio;

import android.os.Handler;

import tasks.IndexedRunnable;

public final class PostSuccessRunnable implements Runnable {
    public final Handler handler;
    public final MainHandler.ResultCallback callback;
    public final String path;

    public PostSuccessRunnable(Handler handler, MainHandler.ResultCallback callback, String path) {
        this.handler = handler;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        handler.post(new IndexedRunnable(callback, 6, path));
    }
}
