/*
 * Runnable that, when run on a handler, hands a finished file path to a
 * MainHandler.ResultCallback.
 */
package app.audio;

public final class CallbackRunnable implements Runnable {
    public final int what;
    public final MainHandler.ResultCallback callback;
    public final String path;

    public CallbackRunnable(MainHandler.ResultCallback callback, String path, int what) {
        this.what = what;

        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        // Every value of what ends in the same onResult(path) call, including the 2 passed by
        // PostCallbackRunnable.
        switch (what){
            case 0:
                callback.onResult(path);
                break;
            case 1:
            default:
                callback.onResult(path);
                break;
        }

    }
}
