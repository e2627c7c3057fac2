/*
 * Shows one switch row per SettingItem in a RecyclerView, with each switch starting from the
 * item's checked flag. Toggling a switch runs a SwitchListener of kind 0, which updates the item
 * and writes the value to the PrefsStore under the item's key.
 */
package app.video.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.PrefsStore;
import app.model.SettingItem;

import com.rentafen.xzimu.R;

import java.util.ArrayList;
import java.util.List;

public final class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

    public List<SettingItem> settings;
    /**
     * Every SwitchListener this adapter creates reads the store from this field when a switch
     * changes.
     */
    public PrefsStore prefs;

    public SettingsAdapter(ArrayList<SettingItem> settings, PrefsStore prefs) {
        this.settings = settings;
        this.prefs = prefs;
    }

    @Override
    public final SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_item, parent, false);
        return new SettingViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(SettingViewHolder holder, int position) {
        SettingItem setting = settings.get(position);
        holder.nameText.setText(setting.name);
        // The previous row's listener goes first, so setChecked doesn't write into that row's item.
        holder.switchView.setOnCheckedChangeListener(null);
        // Runs while no listener is attached, so restoring the saved state doesn't write it back
        // to the store.
        holder.switchView.setChecked(setting.checked);
        // A fresh listener tied to this row's item, so later toggles update the item shown at this
        // position.
        holder.switchView.setOnCheckedChangeListener(
                new SwitchListener(this, 0, setting));
    }

    @Override
    public final int getItemCount() {
        return settings.size();
    }

    public static final class SettingViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public SwitchCompat switchView;

        public SettingViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.settings_name);
            switchView = itemView.findViewById(R.id.settings_switch);
        }
    }
}
