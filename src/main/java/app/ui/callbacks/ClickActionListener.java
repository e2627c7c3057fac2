/*
 * Click handler shared by two screens: kind 0 treats target as a PlayActivity and skips playback
 * forward, kind 1 treats target as a WifiActivity and copies its server address to the clipboard.
 */
package app.ui.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.rentafen.xzimu.R;
import com.rentafen.xzimu.activity.PlayActivity;
import com.rentafen.xzimu.activity.WifiActivity;
import com.hjq.toast.Toaster;

/**
 * Shared click listener. kind chooses the action and the type target must have.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PlayActivity act = (PlayActivity) target;
                long pos = act.getPosition();
                // The skip is clamped to the duration; at 170000 in a 180000 ms video it seeks to
                // 180000, not 185000.
                long newPos = Math.min(pos + 15000, act.getDuration());
                act.mediaPlayer.setTime(newPos, false);
                break;
            }

            case 1: {
                WifiActivity act = (WifiActivity) target;
                String serverText = act.serverUrlView.getText().toString();
                ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                // The localized label text is removed from the shown text, so only the address is
                // copied.
                ClipData clip = ClipData.newPlainText("Server URL", serverText.replace(act.getString(R.string.wifi_netaddr), ""));
                cm.setPrimaryClip(clip);
                Toaster.showLong(act.getString(R.string.wifi_copy_success));
                break;
            }
        }

    }
}
