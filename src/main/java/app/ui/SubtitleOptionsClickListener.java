/*
 * Click handler for two buttons of a subtitle settings dialog; each opens a follow-up dialog and
 * then closes the settings dialog. Action 0 opens a four-item size list whose choice goes to
 * SubtitleChoiceListener action 1. Any other action builds a position dialog in code: a 0 to 100
 * seek bar preset to the saved percentage, a label under it, PositionSeekListener for live updates
 * and PositionConfirmListener on OK.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.callbacks.SubtitleSettingsCallback;

public final class SubtitleOptionsClickListener implements View.OnClickListener {
    public final int action;
    public final SubtitleStyler settings;
    public final SubtitleStyler.SubtitleSettingsListener target;
    public final AlertDialog dialog;
    public SubtitleOptionsClickListener(SubtitleStyler settings, SubtitleSettingsCallback target, AlertDialog dialog, int action) {
        this.action = action;
        this.settings = settings;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder;
        switch (this.action) {
            case 0:
                SubtitleStyler subtitleStyler = this.settings;
                Dialog dialog = this.dialog;
                subtitleStyler.getClass();
                // Largest first; SubtitleChoiceListener maps row indexes 0 to 3 to XXL, XL, M and
                // S.
                final String[] sizeNames = new String[]{"超大", "大", "标准", "小"};
                builder = new AlertDialog.Builder(subtitleStyler.context);
                builder.setTitle("选择字幕大小").setItems(sizeNames, new SubtitleChoiceListener(subtitleStyler, 1));
                builder.create().show();
                // The follow-up dialog is shown before this one is dismissed, so the screen is not
                // left without a dialog in between.
                dialog.dismiss();
                return;
            default:
                subtitleStyler = this.settings;
                SubtitleStyler.SubtitleSettingsListener subtitleSettingsListener = this.target;
                AlertDialog alertDialog = this.dialog;
                subtitleStyler.getClass();
                LinearLayout positionSettingsLayout = new LinearLayout(subtitleStyler.context);
                // Vertical, so the seek bar sits above the label.
                positionSettingsLayout.setOrientation(LinearLayout.VERTICAL);
                // Padding values are raw pixels, not dp.
                positionSettingsLayout.setPadding(50, 40, 50, 40);
                SeekBar seekBar = new SeekBar(subtitleStyler.context);
                // Progress is a percentage of screen height measured from the bottom, which
                // setPosition turns into a margin.
                seekBar.setMax(100);
                SharedPreferences sharedPreferences = subtitleStyler.preferences.preferences;
                // Defaults to 20 when nothing is saved yet, the same default SubtitleStyler uses.
                int positionPercent = sharedPreferences.getInt("SP_subtitlePositionInt", 20);
                seekBar.setProgress(positionPercent);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                seekBar.setLayoutParams(layoutParams);
                positionSettingsLayout.addView(seekBar);
                TextView textView = new TextView(subtitleStyler.context);
                positionPercent = sharedPreferences.getInt("SP_subtitlePositionInt", 20);
                textView.setText(String.format("字幕位置：%d%%", positionPercent));
                textView.setPadding(0, 20, 0, 0);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                positionSettingsLayout.addView(textView);
                // Attached after setProgress, so the preset value does not fire onProgressChanged;
                // the label's first text comes from the saved value read above.
                seekBar.setOnSeekBarChangeListener(new PositionSeekListener(subtitleStyler, textView, subtitleSettingsListener));
                AlertDialog.Builder positionDialogBuilder = new AlertDialog.Builder(subtitleStyler.context);
                // Cancel has no listener and only closes the dialog.
                positionDialogBuilder.setTitle("调整字幕位置【距离底部】").setView(positionSettingsLayout).setPositiveButton("确定", new PositionConfirmListener(subtitleStyler, seekBar, subtitleSettingsListener)).setNegativeButton("取消", null);
                positionDialogBuilder.create().show();
                alertDialog.dismiss();
        }
    }
}
