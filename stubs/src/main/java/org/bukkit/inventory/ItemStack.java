// Stand-in for the Bukkit/Paper API (not the real product): a stack of items with optional meta, in YAML
// form (serialize/deserialize) and as bytes.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items with optional meta, for the stub server. Unlike Bukkit, its YAML map has no
 * data-version key. Its byte form is plain Java data fields rather than Paper's NBT bytes, so
 * bytes written by one cannot be read by the other. The static describe method exists only in this
 * stub.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta; changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (hasItemMeta()) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, ?> map) {
        Material material = Material.matchMaterial(String.valueOf(map.get("type")));
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + map.get("type"));
        }
        ItemStack stack = new ItemStack(material, map.get("amount") instanceof Number n ? n.intValue() : 1);
        Object meta = map.get("meta");
        if (meta instanceof ItemMeta itemMeta) {
            stack.setItemMeta(itemMeta);
        } else if (meta instanceof Map<?, ?> metaMap) {
            stack.setItemMeta(ItemMeta.deserialize(metaMap));
        }
        return stack;
    }

    /**
     * The format is the material name, then the amount, then a meta flag and the meta fields, in
     * that order; deserializeBytes reads them back in the same order.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(hasItemMeta());
            if (hasItemMeta()) {
                meta.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                stack.meta = ItemMeta.read(in);
            }
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item stack", e);
        }
    }

    /** One line for the script console: {@code MATERIAL xAMOUNT "name" [lore | lore] {key=value}}. */
    public static String describe(ItemStack stack) {
        if (stack == null) {
            return "AIR x0";
        }
        StringBuilder sb = new StringBuilder(stack.type.name()).append(" x").append(stack.amount);
        if (stack.hasItemMeta()) {
            sb.append(stack.meta.describe());
        }
        return sb.toString();
    }
}
