/*
 * List-dialog handler that turns a tapped row index into a subtitle style key and applies it
 * through SubtitleStyler. Action 0 serves the color list from FontColorClickListener and calls
 * setFontColor; any other action serves the size list from SubtitleOptionsClickListener and calls
 * setFontSize. An index outside the known rows returns with no change.
 */
package app.ui;

import android.content.DialogInterface;

public final class SubtitleChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SubtitleStyler settings;
    public SubtitleChoiceListener(SubtitleStyler settings, int action) {
        this.action = action;
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String key;
        switch (this.action) {
            case 0:
                SubtitleStyler subtitleStyler = this.settings;
                // Indexes follow the colorNames order: 0 yellow, 1 cyan, 2 light green, 3 orange,
                // 4 white.
                switch (which) {
                    default:
                        subtitleStyler.getClass();
                        return;
                    case 4:
                        key = "white";
                        break;
                    case 3:
                        key = "orange";
                        break;
                    case 2:
                        key = "light_green";
                        break;
                    case 1:
                        key = "cyan";
                        break;
                    case 0:
                        key = "yellow";
                }
                subtitleStyler.setFontColor(key);
                return;
            default:
                subtitleStyler = this.settings;
                // Size rows run largest first: index 0 (超大) is XXL, 1 is XL, 2 (标准) is M and 3 (小)
                // is S.
                switch (which) {
                    default:
                        subtitleStyler.getClass();
                        return;
                    case 3:
                        key = "S";
                        break;
                    case 2:
                        key = "M";
                        break;
                    case 1:
                        key = "XL";
                        break;
                    case 0:
                        key = "XXL";
                }
                subtitleStyler.setFontSize(key);
        }
    }
}
