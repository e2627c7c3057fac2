package app.audio;

import android.os.Handler;
import android.os.Looper;

import session.ExitStatus;
import session.ParsedResult;
import session.ResultListener;

public final class ProcessResultHandler implements ResultListener {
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
    public final void onResult(ParsedResult parsedResult) {
        switch (what){
            case 0: {
                MainHandler handler = processor;
                MainHandler.ResultCallback callback = this.callback;
                String path = this.path;
                ExitStatus status = parsedResult.exitStatus;
                // an exit code of 0 means the command succeeded
                if ((status == null || status.code != 0) ? false : true) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new PostFailureRunnable(mainHandler, callback, path));
                } else {
                    handler.handler.post(new app.tasks.TargetActionRunnable(10, callback));
                }
                }
                break;
            default: {
                MainHandler handler = processor;
                MainHandler.ResultCallback callback = this.callback;
                String path = this.path;
                ExitStatus status = parsedResult.exitStatus;
                if ((status == null || status.code != 0) ? false : true) {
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
