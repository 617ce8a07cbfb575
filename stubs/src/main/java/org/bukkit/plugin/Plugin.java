// Stand-in for the Bukkit/Paper API (not the real product): a plugin known to the server by name.
package org.bukkit.plugin;

public class Plugin {
    private PluginDescriptionFile description;
    private boolean enabled;

    protected Plugin() {
    }

    public Plugin(PluginDescriptionFile description) {
        this.description = description;
    }

    protected void setDescription(PluginDescriptionFile description) {
        this.description = description;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public String getName() {
        return description.getName();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Flips the state first, then runs onEnable or onDisable, so isEnabled is false inside onDisable. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
