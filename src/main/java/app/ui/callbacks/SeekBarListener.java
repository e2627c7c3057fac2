/*
 * Seek bar handler for the player that treats progress as milliseconds. During a drag it stops the
 * progress and subtitle updates; on release it seeks, restarts both after a delay and resets the
 * subtitle buffer.
 */
package app.ui.callbacks;

import android.widget.SeekBar;

import com.rentafen.xzimu.activity.PlayActivity;

import app.audio.MediaUtils;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayActivity activity;

    public SeekBarListener(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes on non-network video seek while dragging; network video seeks once, on
        // release.
        if (fromUser && !activity.networkVideo) {
            long time = progress;
            PlayActivity act = activity;
            act.mediaPlayer.setTime(time, false);
            act.currentTimeText.setText(MediaUtils.formatTime(time));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PlayActivity act = activity;
        act.seeking = true;
        // Both updates stop while dragging so they do not move the bar or subtitles against the
        // user's thumb.
        act.progressHandler.removeCallbacks(act.progressRunnable);
        act.subtitleHandler.removeCallbacks(act.subtitleRunnable);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PlayActivity act = activity;
        act.seeking = false;
        long time = seekBar.getProgress();
        act.mediaPlayer.setTime(time, false);
        act.progressHandler.postDelayed(act.progressRunnable, 1000);
        // Subtitle updates resume after 200 ms and progress updates after 1000 ms.
        act.subtitleHandler.postDelayed(act.subtitleRunnable, 200);
        PlayActivity.resetSubtitleBuffer(act, false);
    }
}
