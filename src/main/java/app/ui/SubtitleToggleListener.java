/*
 * Switch listener for two subtitle toggles, picked by the action number, that copies the checked
 * state to the playback activity reached through the SubtitleSettingsCallback and to
 * SubtitleStyler. Action 0 sets the activity's subtitleVisible and the styler's subtitleEnabled.
 * Any other action sets the activity's showTarget and the styler's subtitleVisible, so the name
 * subtitleVisible refers to different switches in the two objects.
 */
package app.ui;

import android.widget.CompoundButton;

import app.ui.callbacks.SubtitleSettingsCallback;
import com.rentafen.xzimu.activity.PlayActivity;

public final class SubtitleToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final SubtitleStyler settings;
    public final SubtitleStyler.SubtitleSettingsListener target;
    public SubtitleToggleListener(SubtitleStyler settings, SubtitleSettingsCallback target, int action) {
        this.action = action;
        this.settings = settings;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (action) {
            case 0:
                SubtitleStyler subtitleStyler = this.settings;
                SubtitleStyler.SubtitleSettingsListener subtitleSettingsListener = this.target;
                subtitleStyler.getClass();
                // The cast always succeeds because the constructor accepts only a
                // SubtitleSettingsCallback.
                SubtitleSettingsCallback settingsCallback = (SubtitleSettingsCallback)subtitleSettingsListener;
                PlayActivity playActivity = settingsCallback.activity;
                // Both fields take the same isChecked value, so the activity and the styler agree
                // after each toggle.
                playActivity.subtitleVisible = isChecked;
                subtitleStyler.subtitleEnabled = isChecked;
                return ;
            default:
                subtitleStyler = this.settings;
                subtitleSettingsListener = this.target;
                subtitleStyler.getClass();
                settingsCallback = (SubtitleSettingsCallback)subtitleSettingsListener;
                playActivity = settingsCallback.activity;
                // The second switch drives showTarget on the activity and subtitleVisible on the
                // styler.
                playActivity.showTarget = isChecked;
                subtitleStyler.subtitleVisible = isChecked;
        }
    }
}
