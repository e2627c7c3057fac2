/*
 * Top-level touch handler for the player surface. It records base volume and brightness on
 * touch-down, schedules the overlays to hide after release, and tracks whether a second finger is
 * down. It then passes each event to the scale detector for multi-touch or to the gesture detector
 * for single touch, so PlayScaleListener and PlayGestureListener see separate streams.
 */
package app.ui.callbacks;

import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.rentafen.xzimu.activity.PlayActivity;

public final class PlayTouchListener implements View.OnTouchListener {
    public final PlayActivity activity;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public PlayTouchListener(PlayActivity activity, ScaleGestureDetector scaleDetector, GestureDetector gestureDetector) {
        this.activity = activity;
        this.scaleDetector = scaleDetector;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        PlayActivity act = activity;
        ScaleGestureDetector sd = scaleDetector;
        GestureDetector gd = gestureDetector;
        int action = event.getActionMasked();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts as single-touch; touchHeld stays set by a second pointer
                // until the next ACTION_DOWN.
                act.touchHeld = false;
                // This value is the base that vertical drags add to.
                act.savedVolume = act.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                act.savedBrightness = act.getWindow().getAttributes().screenBrightness;
                // A negative brightness means the system default is in use
                if (act.savedBrightness < 0) {
                    act.savedBrightness = 0.5f;
                }
                // speedUpRunnable is scheduled 200 ms after touch-down.
                act.speedHandler.postDelayed(act.speedUpRunnable, 200);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The overlays stay visible for one second after release, then action 1 hides
                // them.
                act.extraHandler.postDelayed(new PlayActionRunnable(act, 1), 1000);
                act.resetSpeed();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                act.touchHeld = event.getPointerCount() > 1;
                break;

            default:
                break;
        }

        // Multi-touch goes to the scale detector, single touch to the gesture detector
        if (act.touchHeld) {
            sd.onTouchEvent(event);
        } else {
            gd.onTouchEvent(event);
        }

        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }
}
