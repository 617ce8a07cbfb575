// Stand-in for the Bukkit/Paper API (not the real product): turns "=="-tagged maps back into objects.
package org.bukkit.configuration.serialization;

import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    /** Returns the object the map describes, or null when its type is unknown. */
    public static Object deserializeObject(Map<String, ?> map) {
        // Unknown or missing types give null here; Bukkit throws IllegalArgumentException.
        Object type = map.get(SERIALIZED_TYPE_KEY);
        if ("org.bukkit.inventory.ItemStack".equals(type) || "ItemStack".equals(type)) {
            return ItemStack.deserialize(map);
        }
        if ("ItemMeta".equals(type)) {
            return ItemMeta.deserialize(map);
        }
        return null;
    }
}
