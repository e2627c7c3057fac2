/*
 * Pinch handling that scales PlayActivity's playbackSpeed while a two-finger gesture lasts and
 * sets it back to 1.0 when the gesture ends.
 */
package app.ui.callbacks;

import android.view.ScaleGestureDetector;

import com.rentafen.xzimu.activity.PlayActivity;

public final class PlayScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PlayActivity activity;

    public PlayScaleListener(PlayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        PlayActivity act = activity;
        float scale = detector.getScaleFactor();
        float cur = act.playbackSpeed;
        // The factor multiplies the current speed and is clamped to 1.0..3.0; 1.5 times 2.5 gives
        // 3.75, stored as 3.0.
        float newSpeed = cur * scale;
        newSpeed = Math.max(1.0f, Math.min(newSpeed, 3.0f));
        act.playbackSpeed = newSpeed;
        act.scaling = true;
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        PlayActivity act = activity;
        super.onScaleEnd(detector);
        // Speed returns to 1.0 at the end of every pinch, whatever it reached.
        act.playbackSpeed = 1.0f;
        if (act.scaling) {
            act.scaling = false;
        }
    }
}
