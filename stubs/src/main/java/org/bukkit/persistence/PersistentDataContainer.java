// Stand-in for the Bukkit/Paper API (not the real product): tagged values on an item, keyed by NamespacedKey.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.NamespacedKey;

/**
 * A concrete class rather than Bukkit's interface. Every value is stored as text from
 * String.valueOf and read back by casting to the complex type, so only STRING values round-trip.
 * Any other type fails with ClassCastException on get.
 */
public class PersistentDataContainer {
    /** Values by the key's text ({@code namespace:key}). */
    private final Map<String, String> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), String.valueOf(value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        String value = values.get(key.toString());
        return value == null ? null : type.getComplexType().cast(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    public static PersistentDataContainer read(DataInputStream in) throws IOException {
        PersistentDataContainer container = new PersistentDataContainer();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            container.values.put(in.readUTF(), in.readUTF());
        }
        return container;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        values.forEach((k, v) -> joiner.add(k + "=" + v));
        return joiner.toString();
    }
}
