/*
 * Click handler that opens a second list dialog of five subtitle colors, then dismisses the dialog
 * it was built with. The tapped row index goes to SubtitleChoiceListener with action 0, which maps
 * it to a color key for SubtitleStyler.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.ui.callbacks.SubtitleSettingsCallback;

public final class FontColorClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final SubtitleStyler settings;
    public FontColorClickListener(SubtitleStyler settings, SubtitleSettingsCallback target, AlertDialog dialog) {
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        SubtitleStyler subtitleStyler = this.settings;
        Dialog dialog = this.dialog;
        subtitleStyler.getClass();
        // Row order matters: indexes 0 to 4 here must match the cases of SubtitleChoiceListener
        // action 0, yellow, cyan, light green, orange, white.
        final String[] colorNames = new String[]{"黄色", "青色", "浅绿色", "橙色", "白色"};
        AlertDialog.Builder builder = new AlertDialog.Builder(subtitleStyler.context);
        builder.setTitle("选择字幕颜色").setItems(colorNames, new SubtitleChoiceListener(subtitleStyler, 0));
        builder.create().show();
        dialog.dismiss();
    }
}
