/*
 * Applies and remembers the look of the subtitle TextView on the playback screen: color, size and
 * distance from the bottom. Each setter changes the view and writes its value to preferences, so
 * the constructor can replay the saved values, defaulting to yellow, M and 20 percent. The dialogs
 * and listeners in this package call the setters, and SubtitleToggleListener sets the enabled and
 * visible flags.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.audio.PrefsStore;
import com.rentafen.xzimu.activity.PlayActivity;

public final class SubtitleStyler {
    public Context context;
    public TextView subtitleView;
    /**
     * subtitleEnabled and subtitleVisible start true and highlightEnabled starts false;
     * SubtitleToggleListener writes the first two.
     */
    public boolean subtitleEnabled;
    public boolean highlightEnabled;
    public boolean subtitleVisible;
    public PrefsStore preferences;

    public interface SubtitleSettingsListener {
    }

    public SubtitleStyler(PlayActivity context, TextView subtitleView) {
        this.context = context;
        this.subtitleView = subtitleView;
        this.subtitleEnabled = true;
        this.highlightEnabled = false;
        this.subtitleVisible = true;
        this.preferences = new PrefsStore(context);
        // Replaying through the setters also writes the same values back to preferences.
        this.setFontColor(this.preferences.getString("SP_subtitleFontColor", "yellow"));
        this.setFontSize(this.preferences.getString("SP_subtitleFontSize", "M"));
        SharedPreferences sharedPreferences = this.preferences.preferences;
        int positionPercent = sharedPreferences.getInt("SP_subtitlePositionInt", 20);
        this.setPosition(positionPercent);
    }

    /**
     * The key is saved before the switch, so an unknown key is stored but leaves the view's color
     * as it was.
     */
    public final void setFontColor(String colorKey) {
        this.preferences.putString("SP_subtitleFontColor", colorKey);
        switch (colorKey) {
            case "yellow":
                this.subtitleView.setTextColor(Color.parseColor("#FFFF00"));
                // Shadow with blur radius 3, offset 2 px right and 2 px down, in black at alpha
                // 0x80, about half opacity.
                this.subtitleView.setShadowLayer(3.0F, 2.0F, 2.0F, Color.parseColor("#80000000"));
                break;
            case "orange":
                this.subtitleView.setTextColor(Color.parseColor("#FFA500"));
                this.subtitleView.setShadowLayer(3.0F, 2.0F, 2.0F, Color.parseColor("#80000000"));
                break;
            case "light_green":
                this.subtitleView.setTextColor(Color.parseColor("#7CFC00"));
                this.subtitleView.setShadowLayer(3.0F, 2.0F, 2.0F, Color.parseColor("#80000000"));
                break;
            case "cyan":
                this.subtitleView.setTextColor(Color.parseColor("#00FFFF"));
                this.subtitleView.setShadowLayer(3.0F, 2.0F, 2.0F, Color.parseColor("#80000000"));
                break;
            case "white":
                this.subtitleView.setTextColor(Color.parseColor("#FFFFFF"));
                // White text gets a gray shadow instead of the black one used for the other
                // colors.
                this.subtitleView.setShadowLayer(3.0F, 2.0F, 2.0F, Color.parseColor("#80404040"));
        }

    }

    /**
     * As with color, the key is stored even when it matches no case, and the text size then stays
     * unchanged.
     */
    public final void setFontSize(String size) {
        this.preferences.putString("SP_subtitleFontSize", size);
        switch (size) {
            case "S":
                // In sp, so the 13, 16, 19 and 22 sizes follow the
                // user's font scale.
                this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
                break;
            case "M":
                this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                break;
            case "XL":
                this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0F);
                break;
            case "XXL":
                this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        }

    }

    public final void setPosition(int percentage) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Percent of the full display height in pixels, truncated to int: 20 percent of a 2400 px
        // tall display gives a 480 px bottom margin.
        int bottomMargin = (int)((float)percentage * (float)displayMetrics.heightPixels / 100.0F);
        // The subtitle view must sit in a RelativeLayout, or this cast throws ClassCastException.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.subtitleView.getLayoutParams();
        p.bottomMargin = bottomMargin;
        this.subtitleView.setLayoutParams(p);
        SharedPreferences sharedPreferences = this.preferences.preferences;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SP_subtitlePositionInt", percentage);
        // apply writes to disk in the background, while later reads in this process see the new
        // value at once.
        editor.apply();
    }
}
