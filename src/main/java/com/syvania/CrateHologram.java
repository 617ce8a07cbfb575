package com.syvania;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;

/**
 * Floating text above every bound crate, driven by {@link TextDisplay}
 * entities. Holograms hover above the block, always face the player
 * (billboard), and are non-persistent: they are recreated from the loaded
 * crate data.
 */
public class CrateHologram {

    private final SyvaNia plugin;
    /**
     * Maps a crate id to the UUID of its text display. The entity is looked up again each time it
     * is needed, so an unloaded or removed entity is detected.
     */
    private final Map<String, UUID> holograms = new HashMap<>();
    // coalesces rapid-fire refresh requests into one run a few ticks later,
    // so a batch of simultaneous edits causes one hologram rebuild instead of many
    private BukkitTask refreshTask;

    public CrateHologram(SyvaNia plugin) {
        this.plugin = plugin;
    }

    public void refreshAll() {
        removeAll();
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) return;
        plugin.getCrateManager().getCrates().values().forEach(this::spawn);
    }

    /** refreshAll, but coalesced: repeated calls within the same few ticks
     *  collapse into a single rebuild a moment later. */
    public void refreshAllDebounced() {
        // Cancelling the pending task restarts the 5-tick wait. Constant calls can therefore keep
        // pushing the rebuild back.
        if (refreshTask != null) refreshTask.cancel();
        refreshTask = Bukkit.getScheduler().runTaskLater(plugin, this::refreshAll, 5L);
    }

    public void spawn(Crate crate) {
        // Any old hologram is removed first, so a crate never has two tracked text entities.
        remove(crate.getId());
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) return;
        Location base = crate.getLocation();
        if (base == null || base.getWorld() == null) return;

        double offset = plugin.getConfig().getDouble("hologram.height-offset", 1.6);
        // The offset of 0.5 centres the text over the block, and the configured offset sets its
        // height.
        Location loc = base.clone().add(0.5, offset, 0.5);
        TextDisplay display = loc.getWorld().spawn(loc, TextDisplay.class, entity -> {
            entity.text(buildText(crate));
            entity.setBillboard(Display.Billboard.CENTER);
            entity.setShadowed(true);
            entity.setSeeThrough(false);
            entity.setPersistent(false);
            entity.setAlignment(TextDisplay.TextAlignment.CENTER);
        });
        holograms.put(crate.getId(), display.getUniqueId());
    }

    /** Updates an existing hologram in place when possible, respawns otherwise. */
    public void update(Crate crate) {
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) {
            remove(crate.getId());
            return;
        }
        Location base = crate.getLocation();
        if (base == null || base.getWorld() == null) {
            remove(crate.getId());
            return;
        }

        double offset = plugin.getConfig().getDouble("hologram.height-offset", 1.6);
        Location loc = base.clone().add(0.5, offset, 0.5);

        UUID uuid = holograms.get(crate.getId());
        if (uuid != null) {
            Entity entity = plugin.getServer().getEntity(uuid);
            // A display in a different world cannot be reused in place, so the code respawns it
            // instead.
            if (entity instanceof TextDisplay display && !display.isDead() && display.getWorld().equals(loc.getWorld())) {
                display.text(buildText(crate));
                // The location is compared exactly, including yaw and pitch, so a rotated entity
                // is also teleported.
                if (!display.getLocation().equals(loc)) display.teleport(loc);
                return;
            }
        }
        spawn(crate);
    }

    public void remove(String crateId) {
        UUID uuid = holograms.remove(crateId);
        if (uuid == null) return;
        Entity entity = plugin.getServer().getEntity(uuid);
        // A null entity, for example one in an unloaded chunk, is only dropped from the map and is
        // not removed from the world.
        if (entity != null) entity.remove();
    }

    /**
     * Idempotent: never creates a second text entity when the tracked
     * entity is still alive.
     */
    public void ensure(Crate crate) {
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) return;
        Location base = crate.getLocation();
        if (base == null || base.getWorld() == null) return;

        UUID uuid = holograms.get(crate.getId());
        if (uuid != null) {
            Entity entity = plugin.getServer().getEntity(uuid);
            // An alive display is kept even if it is in the wrong place. Only update moves it.
            if (entity instanceof TextDisplay display && !display.isDead()) return;
        }
        spawn(crate);
    }

    /** Ensures holograms for all crates located in the given chunk. */
    public void ensureForChunk(Chunk chunk) {
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) return;
        plugin.getCrateManager().getCrates().values().forEach(crate -> {
            Location base = crate.getLocation();
            if (base == null || base.getWorld() == null) return;
            if (!base.getWorld().equals(chunk.getWorld())) return;
            // Shifting right by 4 converts a block coordinate to a chunk coordinate. For example,
            // block -1 maps to chunk -1, whereas dividing by 16 would give 0.
            if ((base.getBlockX() >> 4) != chunk.getX() || (base.getBlockZ() >> 4) != chunk.getZ()) return;
            ensure(crate);
        });
    }

    /** Ensures a hologram for every configured crate. */
    public void ensureAll() {
        if (!plugin.getConfig().getBoolean("hologram.enabled", true)) return;
        plugin.getCrateManager().getCrates().values().forEach(this::ensure);
    }

    public void removeAll() {
        holograms.values().forEach(uuid -> {
            Entity entity = plugin.getServer().getEntity(uuid);
            if (entity != null) entity.remove();
        });
        // The map is cleared even for entities that could not be found, so they are no longer
        // tracked.
        holograms.clear();
    }

    private Component buildText(Crate crate) {
        boolean leftClickPreview = plugin.getConfig().getBoolean("preview.left-click-enabled", true);
        StringBuilder raw = new StringBuilder();
        raw.append("&6&l").append(crate.getDisplayName()).append("\n");
        if (leftClickPreview) {
            raw.append("&e&lLinksklick &7» &fVorschau    &e&lRechtsklick &7» &fÖffnen\n");
        } else {
            raw.append("&e&lRechtsklick &7» &fÖffnen\n");
        }
        raw.append("&7").append(crate.getRewards().size()).append(" Belohnungen");
        // Ampersand codes are translated by the plugin first, and the result is then parsed with
        // the section-sign serializer.
        String colored = plugin.color(raw.toString());
        return LegacyComponentSerializer.legacySection().deserialize(colored);
    }
}
