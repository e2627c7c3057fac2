package tasks;

import app.audio.AudioDownloader;
import app.audio.MainHandler;
import app.fragment.CallbackWrapper;

/**
 * Delivers a result on the thread whose handler runs it. Kind 5 reports a failed audio download
 * (target: the AudioDownloader, payload: the message); kind 6 hands a finished file to its
 * callback (target: a MainHandler.ResultCallback, payload: the path).
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public IndexedRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                AudioDownloader downloader = (AudioDownloader) target;
                String message = (String) payload;
                AudioDownloader.DownloadListener listener = downloader.listener;
                // As with the success report (DispatchRunnable kind 4), the listener is the
                // CallbackWrapper of the lookup that started the download. An exception without a
                // message arrives as null and is passed on as empty, which onError shows as the
                // generic failure text.
                if (listener != null) {
                    ((CallbackWrapper) listener).callback.onError(message == null ? "" : message);
                }
                break;
            }

            default: {
                MainHandler.ResultCallback callback = (MainHandler.ResultCallback) target;
                String path = (String) payload;
                callback.onResult(path);
                break;
            }
        }
    }
}
