/*
 * OK-button handler for the subtitle position dialog: it passes the seek bar's current value, 0 to
 * 100, to SubtitleStyler.setPosition, which moves the subtitle and saves the percentage.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public final class PositionConfirmListener implements DialogInterface.OnClickListener {
    public final SeekBar seekBar;
    public final SubtitleStyler settings;
    public PositionConfirmListener(SubtitleStyler settings, SeekBar seekBar, SubtitleStyler.SubtitleSettingsListener target) {
        this.settings = settings;
        this.seekBar = seekBar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SubtitleStyler subtitleStyler = this.settings;
        ProgressBar progressBar = this.seekBar;
        subtitleStyler.getClass();
        subtitleStyler.setPosition(progressBar.getProgress());
    }
}
