/*
 * Single-finger gesture handling for the player screen. Vertical drags set brightness on the left
 * half and volume on the right, starting from the base values PlayTouchListener saves on
 * ACTION_DOWN, and show the matching overlay. A double tap toggles play and pause, and a confirmed
 * single tap shows or hides the toolbars.
 */
package app.ui.callbacks;

import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;

public final class PlayGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayActivity activity;

    public PlayGestureListener(PlayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PlayActivity act = activity;
        // Only one-pointer drags count, and not once touchHeld has been set by a second pointer.
        if (!act.touchHeld && e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
            float x = e1.getX();
            // e1 is the gesture's first event, so deltaY is the total drag since touch-down,
            // positive when moving up; it is added to the saved base, not to the current value.
            float deltaY = e1.getY() - e2.getY();
            int viewWidth = act.getWindow().getDecorView().getWidth();
            // Left half adjusts brightness, right half adjusts volume
            if (x < viewWidth / 2) {
                WindowManager.LayoutParams params = act.getWindow().getAttributes();
                // Example: a 300 px upward drag adds 0.3, taking a saved 0.5 to 0.8; the result is
                // clamped to 0.01..1.0.
                float delta = deltaY / 1000f;
                float newBrightness = act.savedBrightness + delta;
                float clamped = Math.max(0.01f, Math.min(newBrightness, 1.0f));
                params.screenBrightness = clamped;
                act.getWindow().setAttributes(params);
                // The bar shows the brightness read back from the window, as a percentage.
                WindowManager.LayoutParams appliedParams = act.getWindow().getAttributes();
                int percent = (int) (appliedParams.screenBrightness * 100);
                act.brightnessBar.setProgress(percent);
                act.brightnessLayout.setVisibility(View.VISIBLE);
                act.volumeLayout.setVisibility(View.GONE);
            } else if (x > viewWidth / 2) {
                // Every 100 px of drag is one step, truncated toward zero; with maxVolume 30 the
                // step is 2, so a 250 px drag adds 4.
                int delta = (int) (deltaY / 100f);
                int maxVol = act.maxVolume;
                // With maxVolume 15, each step moves one volume index; below 15 it still moves one.
                int step = Math.max(1, maxVol / 15);
                int addVol = act.savedVolume + step * delta;
                int newVol = Math.max(0, Math.min(addVol, maxVol));
                act.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                int curVol = act.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The bar shows the volume read back from the system; 8 of 15 gives 53.
                int percent = (curVol * 100) / act.maxVolume;
                act.volumeBar.setProgress(percent);
                act.brightnessLayout.setVisibility(View.GONE);
                act.volumeLayout.setVisibility(View.VISIBLE);
            }
            act.resetSpeed();
        }
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        PlayActivity act = activity;
        if (act.mediaPlayer.isPlaying()) {
            act.mediaPlayer.pause();
            // The button shows the action the next tap performs, so paused shows the play icon.
            act.playPauseButton.setImageResource(R.mipmap.icon_play);
        } else {
            act.mediaPlayer.play();
            act.videoSurface.setVisibility(View.VISIBLE);
            act.playPauseButton.setImageResource(R.mipmap.icon_pause);
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        PlayActivity act = activity;
        // When hiding, the top and control bars become INVISIBLE and keep their layout space,
        // while the bottom bar becomes GONE.
        if (act.topToolbar.getVisibility() == View.VISIBLE) {
            act.topToolbar.setVisibility(View.INVISIBLE);
            act.bottomToolbar.setVisibility(View.GONE);
            act.controlToolbar.setVisibility(View.INVISIBLE);
        } else {
            act.topToolbar.setVisibility(View.VISIBLE);
            act.bottomToolbar.setVisibility(View.VISIBLE);
            act.controlToolbar.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
