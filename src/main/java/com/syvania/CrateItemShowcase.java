/*
 * Keeps one floating item display above each crate that has rewards and a location, and animates
 * it from a repeating timer. The three maps share the crate id as key and hold the entity UUID,
 * the index of the reward being shown, and a per-crate counter that drives bobbing, spinning and
 * reward cycling. spawn fills all three maps, remove and removeAll clear them, and start respawns
 * everything before scheduling tick. The ensure methods respawn a display only when its entity can
 * no longer be found or is dead. The spawning and ensuring paths return early when
 * item-display.enabled is false.
 */
package com.syvania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class CrateItemShowcase {
    /**
     * Serves as the timer period and as the interpolation and teleport duration, so each change is
     * smoothed over exactly the gap until the next run; it is also the counter step per run.
     */
    private static final int LERP_TICKS = 2;
    /**
     * Length of the scale-up after a reward switch; with a step of 2, counter residues 0, 2 and 4
     * fall inside it.
     */
    private static final int POP_TICKS = 6;

    private final SyvaNia plugin;
    private final Map<String, UUID> displays = new HashMap<>();
    private final Map<String, Integer> rewardIndex = new HashMap<>();
    private final Map<String, Integer> phases = new HashMap<>();
    /**
     * Null whenever the timer is not running.
     */
    private BukkitTask task;

    public CrateItemShowcase(SyvaNia plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means a second start call never leaves two timers running.
        stop();
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        refreshAll();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, LERP_TICKS, LERP_TICKS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        removeAll();
    }

    public void refreshAll() {
        removeAll();
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        plugin.getCrateManager().getCrates().values().forEach(this::spawn);
    }

    public void spawn(Crate crate) {
        // Removing first makes a respawn replace the old entity rather than leave it behind
        // untracked.
        remove(crate.getId());
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        if (crate.getRewards().isEmpty()) {
            return;
        }
        Location base = crate.getLocation();
        if (base == null || base.getWorld() == null) {
            return;
        }
        double offset = plugin.getConfig().getDouble("item-display.height-offset", 0.9);
        float scale = (float) plugin.getConfig().getDouble("item-display.scale", 0.6);
        // Adding half a block to x and z centers the display when the crate location sits on a
        // block corner.
        Location loc = base.clone().add(0.5, offset, 0.5);
        int index = 0;
        ItemStack stack = displayItemFor(crate.getRewards().get(index));
        // The consumer configures the entity before it is added to the world, so it never appears
        // with default settings.
        ItemDisplay display = loc.getWorld().spawn(loc, ItemDisplay.class, entity -> {
            entity.setItemStack(stack);
            entity.setBillboard(Display.Billboard.CENTER);
            // Not saved with the chunk, so after a chunk reload ensure has to create it again.
            entity.setPersistent(false);
            entity.setInterpolationDuration(LERP_TICKS);
            entity.setInterpolationDelay(0);
            entity.setTeleportDuration(LERP_TICKS);
            entity.setTransformation(buildTransform(scale, 0f));
        });
        displays.put(crate.getId(), display.getUniqueId());
        rewardIndex.put(crate.getId(), index);
        // Seeds the counter from the id hash so that crates animate out of step; floorMod keeps it
        // in 0..996 even for negative hashes, e.g. -5 gives 992.
        phases.put(crate.getId(), Math.floorMod(crate.getId().hashCode(), 997));
    }

    public void update(Crate crate) {
        spawn(crate);
    }

    public void remove(String crateId) {
        UUID uuid = displays.remove(crateId);
        rewardIndex.remove(crateId);
        phases.remove(crateId);
        // The maps are cleared even when no entity was tracked.
        if (uuid == null) {
            return;
        }
        Entity entity = plugin.getServer().getEntity(uuid);
        if (entity != null) {
            entity.remove();
        }
    }

    public void removeAll() {
        // Entities are removed before the maps are cleared; any the server cannot find are
        // skipped.
        displays.values().forEach(uuid -> {
            Entity entity = plugin.getServer().getEntity(uuid);
            if (entity != null) {
                entity.remove();
            }
        });
        displays.clear();
        rewardIndex.clear();
        phases.clear();
    }

    public void ensure(Crate crate) {
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        if (crate.getRewards().isEmpty()) {
            return;
        }
        Location base = crate.getLocation();
        if (base == null || base.getWorld() == null) {
            return;
        }
        UUID uuid = displays.get(crate.getId());
        if (uuid != null) {
            Entity entity = plugin.getServer().getEntity(uuid);
            // A tracked, live display means nothing needs to be done.
            if (entity instanceof ItemDisplay display && !display.isDead()) {
                return;
            }
        }
        spawn(crate);
    }

    public void ensureForChunk(Chunk chunk) {
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        plugin.getCrateManager().getCrates().values().forEach(crate -> {
            Location base = crate.getLocation();
            if (base == null || base.getWorld() == null) {
                return;
            }
            if (!base.getWorld().equals(chunk.getWorld())) {
                return;
            }
            // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
            // negatives, e.g. block 17 is chunk 1 and block -1 is chunk -1.
            if (base.getBlockX() >> 4 != chunk.getX() || base.getBlockZ() >> 4 != chunk.getZ()) {
                return;
            }
            ensure(crate);
        });
    }

    public void ensureAll() {
        if (!plugin.getConfig().getBoolean("item-display.enabled", true)) {
            return;
        }
        plugin.getCrateManager().getCrates().values().forEach(this::ensure);
    }

    private void tick() {
        boolean rotate = plugin.getConfig().getBoolean("item-display.rotate", true);
        boolean bob = plugin.getConfig().getBoolean("item-display.bob", true);
        float scale = (float) plugin.getConfig().getDouble("item-display.scale", 0.6);
        double height = plugin.getConfig().getDouble("item-display.height-offset", 0.9);
        // The floor of LERP_TICKS keeps the floorMod divisor non-zero and at least as wide as one
        // step.
        int switchIntervalTicks = Math.max(
            LERP_TICKS,
            plugin.getConfig().getInt("item-display.switch-interval-ticks", 60)
        );
        for (Crate crate : plugin.getCrateManager().getCrates().values()) {
            List<Reward> rewards = crate.getRewards();
            if (rewards.isEmpty()) {
                continue;
            }
            UUID uuid = displays.get(crate.getId());
            if (uuid == null) {
                continue;
            }
            Entity entity = plugin.getServer().getEntity(uuid);
            if (!(entity instanceof ItemDisplay display) || display.isDead()) {
                continue;
            }
            Location base = crate.getLocation();
            if (base == null || base.getWorld() == null) {
                continue;
            }
            // Advances the counter by one step and returns the new value.
            int phase = phases.merge(crate.getId(), LERP_TICKS, Integer::sum);
            // Position within the current switch interval, e.g. counter 120 with the default
            // interval of 60 gives 0.
            int sinceSwitch = Math.floorMod(phase, switchIntervalTicks);
            if (bob) {
                // Swings up to 0.08 blocks each way; one full swing spans about 78.5 counter
                // units, so about 78 ticks.
                double bobOffset = Math.sin(phase * 0.08) * 0.08;
                display.teleport(base.clone().add(0.5, height + bobOffset, 0.5));
            } else if (!display.getLocation().toVector().equals(base.clone().add(0.5, height, 0.5).toVector())) {
                display.teleport(base.clone().add(0.5, height, 0.5));
            }
            // The window is as wide as the counter step, so exactly one run per wrap of the
            // interval falls inside it. Crates with a single reward never switch.
            if (sinceSwitch < LERP_TICKS && rewards.size() > 1) {
                // The modulo wraps the index and keeps it in range if the list has shrunk, e.g.
                // index 2 of 3 rewards goes to 0.
                int nextIndex = (rewardIndex.getOrDefault(crate.getId(), 0) + 1) % rewards.size();
                rewardIndex.put(crate.getId(), nextIndex);
                display.setItemStack(displayItemFor(rewards.get(nextIndex)));
            }
            float displayScale = scale;
            if (sinceSwitch < POP_TICKS && rewards.size() > 1) {
                float popProgress = (float) sinceSwitch / POP_TICKS;
                // Grows from 40% to full size, e.g. sinceSwitch 0, 2 and 4 give 0.4, 0.6 and 0.8
                // times the scale, and 6 and above give the full scale.
                displayScale = scale * (0.4f + 0.6f * popProgress);
            }
            // Yaw in radians grows with the counter; the interpolation set at spawn smooths each
            // step.
            float yaw = rotate ? (float) (phase * 0.05) : 0f;
            display.setTransformation(buildTransform(displayScale, yaw));
        }
    }

    private ItemStack displayItemFor(Reward reward) {
        return reward.getType() == Reward.RewardType.MONEY
            ? plugin.buildMoneyRewardItem(reward.getMoneyAmount())
            : reward.getItem();
    }

    /**
     * No translation, a left rotation of the yaw about the Y axis, a uniform scale and an identity
     * right rotation.
     */
    private Transformation buildTransform(float scale, float yawRadians) {
        return new Transformation(
            new Vector3f(0f, 0f, 0f),
            new AxisAngle4f(yawRadians, 0f, 1f, 0f),
            new Vector3f(scale, scale, scale),
            new AxisAngle4f(0f, 0f, 0f, 1f)
        );
    }
}
