// Stand-in for the Bukkit/Paper API (not the real product): a player driven by the script console.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;
    private Block target;

    public Player(String name, boolean op, Location location) {
        super(location);
        this.name = name;
        this.op = op;
        this.uuid = Server.offlineUuid(name);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HumanEntity getPlayer() {
        return this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Here an operator holds every permission, unlike Bukkit, where a permission whose default
        // is false is not granted to operators unless given.
        return op || Bukkit.getServer().hasDefaultPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print("[title " + name + "] " + title + " | " + subtitle);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().effect(sound.name());
    }

    /** The block set by the script's {@code look} line, if any. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        // maxDistance is ignored: the stub returns the block set by setTargetBlock, not the result
        // of a trace from the eyes.
        return target == null ? null : new RayTraceResult(target);
    }

    public void setTargetBlock(Block block) {
        this.target = block;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        Bukkit.getServer().print("[menu " + name + "] opened \"" + inventory.getTitle() + "\" (" + inventory.getSize() + ")");
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            Bukkit.getServer().print("[menu " + name + "] closed");
        }
    }

    /** The menu this player has open, or null. */
    public Inventory getOpenTopInventory() {
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory != null ? openInventory : inventory);
    }
}
