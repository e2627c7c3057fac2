/*
 * Receives FFmpegKit's completion notice for a clip command and turns the session's return code
 * into a success or failure message for a ResultCallback. The what value picks the runnables used.
 * With 0, success posts PostSuccessRunnable and failure posts TargetActionRunnable with 10. With
 * any other value, success posts PostCallbackRunnable and failure posts ActionRunnable with 12.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

public final class ProcessResultHandler implements FFmpegSessionCompleteCallback {
    public final int what;

    public final MainHandler processor;
    public final MainHandler.ResultCallback callback;
    public final String path;

    public ProcessResultHandler(MainHandler processor, MainHandler.ResultCallback callback, String path, int what) {
        this.what = what;
        this.processor = processor;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void apply(FFmpegSession session) {
        switch (what){
            case 0: {
                MainHandler handler = processor;
                MainHandler.ResultCallback callback = this.callback;
                String path = this.path;
                // A null return code takes the failure branch.
                ReturnCode status = session.returnCode;
                // an exit code of 0 means the command succeeded
                if (status != null && status.value == 0) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new PostSuccessRunnable(mainHandler, callback, path));
                } else {
                    // Failures are posted through the MainHandler given at construction, and
                    // successes through a new main-looper Handler. Both end up on the main thread.
                    handler.handler.post(new app.tasks.TargetActionRunnable(10, callback));
                }
                }
                break;
            default: {
                MainHandler handler = processor;
                MainHandler.ResultCallback callback = this.callback;
                String path = this.path;
                ReturnCode status = session.returnCode;
                if (status != null && status.value == 0) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new PostCallbackRunnable(mainHandler, callback, path));
                } else {
                    handler.handler.post(new app.tasks.ActionRunnable(12, callback));
                }
            }
                break;
        }




    }
}
