// Stand-in for the Bukkit/Paper API (not the real product): a display showing an item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack itemStack;

    public ItemDisplay(Location location) {
        super(location);
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack == null ? null : itemStack.clone();
    }

    @Override
    protected String shows() {
        return " item=" + ItemStack.describe(itemStack);
    }
}
