// Stand-in for the Bukkit/Paper API (not the real product): the one world; spawns entities and counts the
// particles and sounds played in it.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location.clone());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        setup.accept(entity);
        entity.addToWorld();
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        return spawn(location, Item.class, dropped -> dropped.setItemStack(item));
    }

    /**
     * Only the particle name reaches the server here; location, count, offsets, extra and data are
     * ignored, unlike Bukkit, which shows the particles at that location.
     */
    public void spawnParticle(Particle particle, Location location, int count) {
        Bukkit.getServer().effect(particle.name());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        Bukkit.getServer().effect(particle.name());
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        Bukkit.getServer().effect(particle.name());
    }

    /**
     * Location, volume and pitch are ignored in this stub, unlike Bukkit.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().effect(sound.name());
    }
}
