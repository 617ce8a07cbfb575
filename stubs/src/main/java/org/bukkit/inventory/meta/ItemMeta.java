// Stand-in for the Bukkit/Paper API (not the real product): an item's display name, lore and tagged data.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class here rather than the interface Bukkit has, holding a display name, lore and a data
 * container. Its YAML form keeps only the name and lore.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer container = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && container.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null) && container.equals(m.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, container);
    }

    /**
     * The persistent data container is left out, so tagged values are lost in a YAML round trip.
     * Bukkit's own meta serialization keeps them; the byte form here keeps them too.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (hasLore()) {
            map.put("lore", new ArrayList<>(lore));
        }
        return map;
    }

    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        if (map.get("display-name") != null) {
            meta.displayName = String.valueOf(map.get("display-name"));
        }
        if (map.get("lore") instanceof List<?> list) {
            meta.lore = new ArrayList<>();
            list.forEach(line -> meta.lore.add(String.valueOf(line)));
        }
        return meta;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) {
            out.writeUTF(displayName);
        }
        List<String> lines = lore == null ? List.of() : lore;
        out.writeInt(lines.size());
        for (String line : lines) {
            out.writeUTF(line);
        }
        container.write(out);
    }

    public static ItemMeta read(DataInputStream in) throws IOException {
        ItemMeta meta = new ItemMeta();
        if (in.readBoolean()) {
            meta.displayName = in.readUTF();
        }
        int lines = in.readInt();
        if (lines > 0) {
            meta.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) {
                meta.lore.add(in.readUTF());
            }
        }
        meta.container = PersistentDataContainer.read(in);
        return meta;
    }

    /** The meta part of an item's console line. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (displayName != null) {
            sb.append(" \"").append(displayName).append('"');
        }
        if (hasLore()) {
            sb.append(" [").append(String.join(" | ", lore)).append(']');
        }
        if (!container.isEmpty()) {
            sb.append(' ').append(container);
        }
        return sb.toString();
    }
}
