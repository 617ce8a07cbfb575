// Stand-in for the Bukkit/Paper API (not the real product): what a plugin's plugin.yml says.
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Unlike Bukkit, parse accepts a file without name, version or main instead of throwing. Commands
 * and permissions come back as raw YAML sections.
 */
public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(String name, String version) {
        this(name, version, null, new YamlConfiguration());
    }

    private PluginDescriptionFile(String name, String version, String main, ConfigurationSection yaml) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.yaml = yaml;
    }

    public static PluginDescriptionFile parse(String contents) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(contents);
        return new PluginDescriptionFile(yaml.getString("name"), yaml.getString("version"), yaml.getString("main"), yaml);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public ConfigurationSection getCommands() {
        return yaml.getConfigurationSection("commands");
    }

    public ConfigurationSection getPermissions() {
        return yaml.getConfigurationSection("permissions");
    }
}
