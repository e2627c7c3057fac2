/*
 * Forwards a path to a result callback by way of one more handler post.
 */
package app.audio;

import android.os.Handler;

public final class PostCallbackRunnable implements Runnable {
    public final Handler handler;
    public final MainHandler.ResultCallback callback;
    public final String path;

    public PostCallbackRunnable(Handler handler, MainHandler.ResultCallback callback, String path) {
        this.handler = handler;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        // Posting again instead of calling the callback directly makes it run in a later message
        // on the same handler, with what set to 2.
        handler.post(new CallbackRunnable(callback, path, 2));
    }
}
