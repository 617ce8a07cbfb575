// Stand-in for the Bukkit/Paper API (not the real product): the kind of a click in an inventory.
package org.bukkit.event.inventory;

/**
 * Only four of Bukkit's click types.
 */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT
}
