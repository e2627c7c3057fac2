/*
 * Seek-bar listener for the subtitle position dialog. While the thumb moves it only rewrites the
 * label with the percentage. When the finger lifts it applies the value at once through
 * SubtitleStyler.setPosition, so the subtitle moves and the value is saved before OK is pressed.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class PositionSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final SubtitleStyler settings;
    public final SubtitleStyler.SubtitleSettingsListener target;
    public PositionSeekListener(SubtitleStyler settings, TextView label, SubtitleStyler.SubtitleSettingsListener target) {
        this.settings = settings;
        this.label = label;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // %d%% prints the number followed by a literal percent sign, e.g. progress 35 shows
        // 字幕位置：35%.
        this.label.setText(String.format("字幕位置：%d%%", progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        this.settings.setPosition(progress);
        SubtitleStyler.SubtitleSettingsListener subtitleSettingsListener = this.target;
        if (subtitleSettingsListener != null) {
            subtitleSettingsListener.getClass();
        }
    }
}
