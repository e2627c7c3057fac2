/*
 * Runnable that performs one of two PlayActivity UI actions: action 0 attaches the VLC video
 * output views, and any other value hides both gesture overlays, as PlayTouchListener posts with 1
 * one second after a touch ends.
 */
package app.ui.callbacks;

import android.view.View;

import com.rentafen.xzimu.activity.PlayActivity;

public final class PlayActionRunnable implements Runnable {
    public final int action;
    public final PlayActivity activity;

    public PlayActionRunnable(PlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                PlayActivity act = activity;
                act.mediaPlayer.getVLCVout().attachViews();
                break;
            }

            default: {
                PlayActivity act = activity;
                // Both overlays leave the layout.
                act.brightnessLayout.setVisibility(View.GONE);
                act.volumeLayout.setVisibility(View.GONE);
                break;
            }
        }

    }
}
