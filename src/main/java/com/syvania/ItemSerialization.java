/*
 * Converts a reward item to Base64 text of its serialized bytes and back, so each item can be
 * stored in a YAML file as a plain string.
 */
package com.syvania;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Hält Belohnungs-Items in der crates.yml als Base64-Text der serialisierten Item-Bytes.
 */
public final class ItemSerialization {

    private ItemSerialization() {
    }

    public static String itemStackToBase64(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack itemStackFromBase64(String data) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
    }
}
