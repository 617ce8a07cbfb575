// Stand-in for the Bukkit/Paper API (not the real product): makes item meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemFactory {
    public ItemMeta getItemMeta(Material material) {
        return material.isAir() ? null : new ItemMeta();
    }
}
