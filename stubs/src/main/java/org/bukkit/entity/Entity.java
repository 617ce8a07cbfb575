// Stand-in for the Bukkit/Paper API (not the real product): something that exists at a location in the world.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Location location;
    private int id;
    private boolean dead;
    private boolean glowing;
    private boolean persistent = true;

    public Entity(Location location) {
        this.location = location.clone();
    }

    /** Called by the world once the entity is set up. */
    public void addToWorld() {
        id = Bukkit.getServer().addEntity(this);
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Never refused here; Bukkit's teleport can return false.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public void remove() {
        dead = true;
        Bukkit.getServer().removeEntity(this);
    }

    public boolean isDead() {
        return dead;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Called by the server when the chunk this entity stands in unloads: a non-persistent entity is discarded. */
    public void unloadFromChunk(int chunkX, int chunkZ) {
        if (!persistent && location.getBlockX() >> 4 == chunkX && location.getBlockZ() >> 4 == chunkZ) {
            remove();
        }
    }

    /** One line for the script console: {@code KIND id x,y,z}, what the kind shows, and glowing where set. */
    public final String describe() {
        return getClass().getSimpleName() + " " + id + " "
                + String.format(Locale.ROOT, "%.2f,%.2f,%.2f", location.getX(), location.getY(), location.getZ())
                + shows() + (glowing ? " glowing" : "");
    }

    /** What this kind of entity shows, for {@link #describe()}. */
    protected String shows() {
        return "";
    }
}
