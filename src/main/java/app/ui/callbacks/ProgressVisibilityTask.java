/*
 * Runnable that shows the player's buffer bar while the buffered percent is below 100 and hides it
 * at 100 or above; for example, 99.5 shows the bar and 100.0 hides it.
 */
package app.ui.callbacks;

import android.view.View;

import com.rentafen.xzimu.activity.PlayActivity;

public final class ProgressVisibilityTask implements Runnable {
    public final PlayActivity.PlayerEventListener listener;
    public final float percent;
    public ProgressVisibilityTask(PlayActivity.PlayerEventListener listener, float percent) { this.listener = listener; this.percent = percent; }
    @Override public final void run() { listener.activity.bufferBar.setVisibility(
            (percent < 100.0) ? View.VISIBLE : View.GONE) ; }
}
