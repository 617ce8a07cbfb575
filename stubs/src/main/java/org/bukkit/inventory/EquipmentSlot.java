// Stand-in for the Bukkit/Paper API (not the real product): which hand did something.
package org.bukkit.inventory;

/**
 * Bukkit also has OFF_HAND and armor slots.
 */
public enum EquipmentSlot {
    HAND
}
