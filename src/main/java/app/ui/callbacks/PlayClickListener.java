/*
 * Click handler with two uses: kind 0 treats target as a PlayActivity and skips back 15 seconds,
 * kind 1 runs the task held in a DeferredRunnable.
 */
package app.ui.callbacks;

import android.view.View;

import com.rentafen.xzimu.activity.PlayActivity;
import app.model.DeferredRunnable;

public final class PlayClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PlayClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PlayActivity act = (PlayActivity) target;
                long pos = act.getPosition();
                // The skip is floored at zero; at 10000 ms it seeks to 0 rather than -5000.
                long newPos = Math.max(pos - 15000, 0);
                act.mediaPlayer.setTime(newPos, false);
                break;
            }

            case 1: {
                DeferredRunnable r = (DeferredRunnable) target;
                r.task.run();
                break;
            }
        }

    }
}
