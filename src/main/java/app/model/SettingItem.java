package app.model;

/**
 * One switch row of the settings screen, saved under key.
 */
public final class SettingItem {
    public final String name;
    public final String key;
    public boolean checked;

    public SettingItem(String name, String key, boolean checked) {
        this.name = name;
        this.key = key;
        this.checked = checked;
    }
}
