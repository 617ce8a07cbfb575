// Stand-in for the Bukkit/Paper API (not the real product): what an inventory belongs to.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
