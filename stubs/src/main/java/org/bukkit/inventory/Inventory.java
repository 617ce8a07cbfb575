// Stand-in for the Bukkit/Paper API (not the real product): numbered slots of item stacks.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    /** The live stack in a slot; a stack whose amount fell to 0 empties its slot. */
    public ItemStack getItem(int slot) {
        ItemStack stack = contents[slot];
        if (stack != null && (stack.getAmount() <= 0 || stack.getType().isAir())) {
            contents[slot] = null;
            return null;
        }
        return stack;
    }

    /**
     * Keeps the stack itself; Bukkit's inventory stores a copy.
     */
    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }
}
