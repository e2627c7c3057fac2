/*
 * Applies the speed picked in PlayActivity's popup menu. Each known item id sets the playback
 * rate, updates the speed label and returns true to mark the click handled; unknown ids return
 * false.
 */
package app.ui.callbacks;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;

public final class SpeedMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PlayActivity activity;
    public SpeedMenuListener(PlayActivity activity) { this.activity = activity; }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Labels use two decimals in the default locale: 0.5f shows as 0.50x and 1.25f as 1.25x,
        // while locales with a decimal comma print 0,50x.
        if (id == R.id.speed_0_5x) { activity.setPlaybackRate(0.5f); activity.speedText.setText(String.format(java.util.Locale.getDefault(), "%.2fx", 0.5f));
            return true; }
        else if (id == R.id.speed_1_0x) { activity.setPlaybackRate(1.0f); activity.speedText.setText(activity.getString(R.string.speed_text));
            return true; }
        else if (id == R.id.speed_1_25x) { activity.setPlaybackRate(1.25f); activity.speedText.setText(String.format(java.util.Locale.getDefault(), "%.2fx", 1.25f));
            return true; }
        else if (id == R.id.speed_1_5x) { activity.setPlaybackRate(1.5f); activity.speedText.setText(String.format(java.util.Locale.getDefault(), "%.2fx", 1.5f));
            return true; }
        else if (id == R.id.speed_1_75x) { activity.setPlaybackRate(1.75f); activity.speedText.setText(String.format(java.util.Locale.getDefault(), "%.2fx", 1.75f));
            return true; }
        else if (id == R.id.speed_2_0x) { activity.setPlaybackRate(2.0f); activity.speedText.setText(String.format(java.util.Locale.getDefault(), "%.2fx", 2.0f));
            return true; }
        else return false;
    }


}
