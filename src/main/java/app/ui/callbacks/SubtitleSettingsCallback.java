/*
 * Holds the PlayActivity for SubtitleStyler's settings listener; it overrides no listener methods,
 * so it adds no behavior of its own.
 */
package app.ui.callbacks;

import app.ui.SubtitleStyler;

import com.rentafen.xzimu.activity.PlayActivity;

public final class SubtitleSettingsCallback implements SubtitleStyler.SubtitleSettingsListener {

    public final PlayActivity activity;

    public SubtitleSettingsCallback(PlayActivity activity) {
        super();
        this.activity = activity;
    }


}
