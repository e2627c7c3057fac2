/*
 * Language picker callback that stores the chosen source and target languages on PlayActivity,
 * shows the display name on the language button and resets the subtitle buffer.
 */
package app.ui.callbacks;

import com.rentafen.xzimu.activity.PlayActivity;

import app.ui.LanguageSelectorDialog;

public final class LanguageChangeListener implements LanguageSelectorDialog.OnLanguageSelectedListener {
    public final PlayActivity activity;

    public LanguageChangeListener(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLanguageSelected(String sourceLang, String targetLang, String displayName) {
        PlayActivity act = activity;
        act.sourceLanguage = sourceLang;
        act.targetLanguage = targetLang;
        act.languageButton.setText("修改视频语言[" + displayName + "]");
        // The reset comes after the fields change, so requests built afterwards carry the new
        // language pair.
        PlayActivity.resetSubtitleBuffer(act, true);
    }
}
