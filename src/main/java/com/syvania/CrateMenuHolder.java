package com.syvania;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Custom InventoryHolder used to identify all plugin GUIs. */
public class CrateMenuHolder implements InventoryHolder {

    /**
     * The menu kind is used to tell which plugin GUI an inventory belongs to.
     */
    public enum Type {
        LIST,      // crate list
        EDITOR,    // crate editor
        PREVIEW,   // crate preview
        SETTINGS,  // crate settings
        SHOP,      // shop
        REWARD_CHOOSER // reward selection
    }

    private final Type type;
    private final String crateId;
    /** Current page for paginated menus. */
    private final int page;
    /**
     * The inventory is set after construction because the inventory itself needs this holder to be
     * created. Until setInventory is called, getInventory returns null.
     */
    private Inventory inventory;

    public CrateMenuHolder(Type type, String crateId, int page) {
        this.type = type;
        this.crateId = crateId;
        this.page = page;
    }

    public Type getType() { return type; }
    public String getCrateId() { return crateId; }
    public int getPage() { return page; }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
