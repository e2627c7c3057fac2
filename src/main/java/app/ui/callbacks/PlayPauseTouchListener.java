/*
 * Touch handler for the play/pause button that toggles playback on touch-down and updates the
 * button icon.
 */
package app.ui.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;

public final class PlayPauseTouchListener implements View.OnTouchListener {
    public final PlayActivity activity;

    public PlayPauseTouchListener(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        PlayActivity act = activity;
        // Only ACTION_DOWN toggles, so each press switches once, however long it is held.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (act.mediaPlayer.isPlaying()) {
                act.mediaPlayer.pause();
                act.playPauseButton.setImageResource(R.mipmap.icon_play);
            } else {
                act.mediaPlayer.play();
                act.videoSurface.setVisibility(View.VISIBLE);
                act.playPauseButton.setImageResource(R.mipmap.icon_pause);
            }
        }

        // Returning true consumes every event, so the view's own click handling does not run.
        return true;
    }
}
