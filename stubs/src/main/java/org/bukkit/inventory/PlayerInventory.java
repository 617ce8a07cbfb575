// Stand-in for the Bukkit/Paper API (not the real product): a player's 36 slots, 0-8 being the hotbar.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    /**
     * Only 36 slots; Bukkit's player inventory also holds armor and off-hand slots.
     */
    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** The live stack in the selected hotbar slot, or AIR when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(heldSlot);
        return stack != null ? stack : new ItemStack(Material.AIR);
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] storage = new ItemStack[getSize()];
        for (int i = 0; i < storage.length; i++) {
            storage[i] = getItem(i);
        }
        return storage;
    }

    /** Fills similar stacks up to their max, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(item) && stack.getAmount() < stack.getMaxStackSize()) {
                    int moved = Math.min(left, stack.getMaxStackSize() - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, item.getMaxStackSize()));
                    setItem(slot, placed);
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
