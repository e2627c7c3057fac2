/*
 * Reacts to a switch toggle in one of two ways, chosen by kind. Kind 0 stores the new value on a
 * SettingItem and in its SettingsAdapter's PrefsStore. Any other kind sets showSource on the
 * activity behind a subtitle settings callback and copies the same value into the SubtitleStyler's
 * highlightEnabled.
 */
package app.video.list;

import android.widget.CompoundButton;

import app.audio.PrefsStore;
import app.model.SettingItem;
import app.ui.SubtitleStyler;
import app.ui.callbacks.SubtitleSettingsCallback;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public SwitchListener(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        switch (kind) {
            case 0: {
                SettingsAdapter owner = (SettingsAdapter) this.owner;
                SettingItem item = (SettingItem) this.target;
                // The item is updated along with the store, so a rebind shows the new state
                // without reading preferences again.
                item.checked = value;
                PrefsStore store = owner.prefs;
                store.putBoolean(item.key, value);
                return;
            }
            default: {
                SubtitleStyler.SubtitleSettingsListener settingsListener = (SubtitleStyler.SubtitleSettingsListener) this.target;
                ((SubtitleStyler) this.owner).highlightEnabled =
                        ((SubtitleSettingsCallback) settingsListener).activity.showSource = value;
            }
        }
    }
}
