// Stand-in for the Bukkit/Paper API (not the real product): an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack;

    public Item(Location location) {
        super(location);
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    @Override
    protected String shows() {
        return " item=" + ItemStack.describe(itemStack);
    }
}
