// Stand-in for the Bukkit/Paper API (not the real product): YAML files read and written with SnakeYAML.
// Maps carrying a "==" key are turned into objects through ConfigurationSerialization.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // A failed load is printed to the server, when one exists, instead of going to
            // Bukkit's logger; either way an empty configuration comes back.
            if (Bukkit.getServer() != null) {
                Bukkit.getServer().print("[server] WARNING: cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public void loadFromString(String contents) {
        values.clear();
        Object root = yaml().load(contents);
        // A document whose top level is not a map leaves this configuration empty here, unlike
        // Bukkit, which throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> map) {
            map.forEach((k, v) -> values.put(String.valueOf(k), fromYaml(v, true)));
        }
    }

    /** Maps become sections, except inside a serialized object, whose own maps stay maps. */
    private static Object fromYaml(Object value, boolean sections) {
        if (value instanceof Map<?, ?> map) {
            boolean serialized = map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY);
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((k, v) -> converted.put(String.valueOf(k), fromYaml(v, sections && !serialized)));
            if (serialized) {
                // A "==" type the stub does not know gives null, which is then stored as the
                // value, while Bukkit throws IllegalArgumentException for a class it cannot find.
                return ConfigurationSerialization.deserializeObject(converted);
            }
            if (!sections) {
                return converted;
            }
            ConfigurationSection section = new ConfigurationSection();
            converted.forEach(section::set);
            return section;
        }
        if (value instanceof List<?> list) {
            // Maps inside lists stay maps, as getMapList hands them out.
            List<Object> converted = new ArrayList<>();
            list.forEach(o -> converted.add(fromYaml(o, false)));
            return converted;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key)));
            }
            return map;
        }
        if (value instanceof ItemStack stack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, "org.bukkit.inventory.ItemStack");
            map.putAll(stack.serialize());
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((k, v) -> converted.put(String.valueOf(k), toYaml(v)));
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(o -> converted.add(toYaml(o)));
            return converted;
        }
        return value;
    }

    @Override
    public String saveToString() {
        Map<?, ?> map = (Map<?, ?>) toYaml(this);
        return map.isEmpty() ? "" : yaml().dump(map);
    }
}
