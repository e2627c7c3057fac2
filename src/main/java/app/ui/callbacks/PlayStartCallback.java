/*
 * Starts playback once languages are picked in LanguageSelectorDialog. The chosen source and
 * target are stored on PlayActivity, a new SubtitleStyler is built for its subtitle view, and
 * playback begins with buffering flagged. An AudioClipTask is then scheduled on the activity's
 * timer.
 */
package app.ui.callbacks;

import android.view.View;

import app.ui.LanguageSelectorDialog;
import app.ui.SubtitleStyler;

import com.rentafen.xzimu.activity.PlayActivity;

// 选定视频语言后开始播放的回调
public final class PlayStartCallback implements LanguageSelectorDialog.OnLanguageSelectedListener {

    public final PlayActivity activity;

    public PlayStartCallback(PlayActivity activity) {
        this.activity = activity;
    }

    /**
     * 当语言被选定后回调此方法
     */
    @Override
    public final void onLanguageSelected(String sourceLang, String targetLang, String displayText) {
        activity.sourceLanguage = sourceLang;
        activity.targetLanguage = targetLang;
        activity.subtitleSettings = new SubtitleStyler(activity, activity.subtitleText);
        activity.bufferingNeeded = true;
        activity.mediaPlayer.play();
        activity.videoSurface.setVisibility(View.VISIBLE);
        AudioClipTask task = new AudioClipTask(activity);
        // The task runs at once and then every 300 ms; each language selection adds one more task
        // to the same timer.
        activity.timer.schedule(task, 0L, 300L);

        activity.languageButton.setText("修改视频语言[" + displayText + "]");
    }
}
