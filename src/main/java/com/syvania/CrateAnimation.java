package com.syvania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Crate opening animation.
 * <p>
 * Phase 1 — circling: item displays picked at random from the reward pool
 * orbit the crate centre.
 * Phase 1.5 — charge: during the last ticks of the circle the orbit speeds up
 * and the radius shrinks.
 * Phase 2 — explosion: the circling items are removed, a particle burst and a
 * double particle ring fire out from the centre.
 * Phase 3/4 — reveal: the winner hovers at the centre, then glides toward the
 * player's eye level, leaving a dust trail.
 * Phase 5 — grant: the reward is granted, effects and title fire, and the
 * caller's completion callback runs.
 */
public class CrateAnimation {

    // update interval in ticks, also used as display interpolation duration
    private static final int LERP_TICKS = 2;

    // visual scale of the display entities, not movement radius
    private static final float CIRCLE_ITEM_SCALE = 0.25F;
    private static final float FINAL_ITEM_SCALE = 0.55F;

    private static final int CHARGE_TICKS = 10; // last N ticks before the explosion charge up

    private static final int SHOCKWAVE_POINTS = 20; // particles per ring

    /** Rarity colours for particles and rings — gold for rare wins,
     *  blue for common hits. */
    private static final Color RARE_COLOR = Color.fromRGB(255, 208, 0);
    private static final Color COMMON_COLOR = Color.fromRGB(140, 210, 255);

    private final SyvaNia plugin;
    private final Random random = new Random();
    /**
     * Keyed by player, so a player has at most one tracked animation. A second play for the same
     * player replaces the first flag, and the first animation can then no longer be skipped.
     */
    private final Map<UUID, AtomicBoolean> activeSkipFlags = new HashMap<>();

    public CrateAnimation(SyvaNia plugin) {
        this.plugin = plugin;
    }

    public boolean isAnimating(Player player) {
        return activeSkipFlags.containsKey(player.getUniqueId());
    }

    /** Requests that an animation for this player is fast-forwarded to the reward grant. */
    public boolean requestSkip(Player player) {
        AtomicBoolean flag = activeSkipFlags.get(player.getUniqueId());
        if (flag == null) return false;
        flag.set(true);
        return true;
    }

    public void play(Player player, Crate crate, Reward finalReward, Runnable onFinish) {
        // The offset of 0.5 centres the effect on the block, and 1.2 lifts it above the block top.
        // With no bound location, the player's own position is used instead.
        Location center = (crate.getLocation() != null ? crate.getLocation() : player.getLocation())
                .clone().add(0.5, 1.2, 0.5);

        int circleDuration = plugin.getConfig().getInt("animation.circle.duration-ticks", 40);
        double radius = plugin.getConfig().getDouble("animation.circle.radius", 1.9);
        int itemCount = plugin.getConfig().getInt("animation.circle.item-count", 8);
        int flightDuration = plugin.getConfig().getInt("animation.flight.duration-ticks", 25);

        // Rare wins (at or below the broadcast threshold) get a stronger
        // effect and a gold colour; common hits stay subtle in blue.
        double totalChance = crate.totalChance();
        // Example: a reward with chance 5 out of a total of 50 is 10 percent. That meets the
        // default threshold of 10, so the win counts as rare. A total of zero or less counts as
        // 100 percent, which is never rare unless the threshold is 100 or more.
        double rarePercent = totalChance > 0 ? finalReward.getChance() / totalChance * 100.0 : 100.0;
        double rareThreshold = plugin.getConfig().getDouble("broadcast.threshold-percent", 10.0);
        boolean rare = rarePercent <= rareThreshold;
        Color effectColor = rare ? RARE_COLOR : COMMON_COLOR;
        float dustSize = rare ? 1.6F : 1.1F;

        // a crate without rewards circles the final reward only
        List<Reward> pool = crate.getRewards().isEmpty()
                ? List.of(finalReward) : crate.getRewards();

        List<ItemDisplay> circling = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            // Items are drawn with replacement, so the same reward can circle more than once. An
            // item count of zero or less spawns no circling items.
            ItemStack display = displayItemFor(pool.get(random.nextInt(pool.size())));
            circling.add(spawnFloatingItem(center, display, CIRCLE_ITEM_SCALE));
        }

        player.sendTitle("§eDie Crate öffnet sich...", "", 0, 20, 10);

        // holds the winning item display, filled in at phase 3/4
        final ItemDisplay[] finalItem = new ItemDisplay[1];

        // a skip request removes the displays and jumps straight to the final grant
        AtomicBoolean skipRequested = new AtomicBoolean(false);
        // The entry must stay until finishNow runs, because isAnimating and requestSkip rely on it
        // for the whole run.
        activeSkipFlags.put(player.getUniqueId(), skipRequested);

        new BukkitRunnable() {
            int tick = 0;

            /** Completes the current phase immediately and grants the winning reward once. */
            private void finishNow() {
                // A skip can arrive after phase 2 has already removed the circling items, so dead
                // entities are skipped here.
                circling.forEach(item -> { if (!item.isDead()) item.remove(); });
                if (finalItem[0] != null && !finalItem[0].isDead()) finalItem[0].remove();

                plugin.grantReward(player, crate, finalReward);
                // landing effects at the player's eye
                Location landing = player.getEyeLocation();
                landing.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, landing, rare ? 45 : 20, 0.4, 0.4, 0.4, 0.3);
                spawnDust(landing, effectColor, dustSize, rare ? 20 : 10, 0.35);
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
                if (rare) {
                    // rare wins get a second sound layer
                    player.getWorld().playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
                }
                String subtitle = switch (finalReward.getType()) {
                    case MONEY -> "§7wurde deinem Konto gutgeschrieben!";
                    case COMMAND -> "§7wurde ausgeführt!";
                    case ITEM -> "§7wurde deinem Inventar hinzugefügt!";
                };
                player.sendTitle("§6" + finalReward.getDisplayName(), subtitle, 0, 40, 10);
                // The callback runs before the flag entry is removed, so isAnimating still reports
                // true while it executes.
                onFinish.run();
                activeSkipFlags.remove(player.getUniqueId());
                // Cancelling ends the timer, so the reward is granted at most once per play call.
                cancel();
            }

            @Override
            public void run() {
                // The skip is checked first in every tick, so it takes effect from whichever phase
                // is running.
                if (skipRequested.get()) {
                    finishNow();
                    return;
                }

                // The condition is inclusive, so the circle lasts circleDuration + 1 ticks, from 0
                // through circleDuration.
                if (tick <= circleDuration) {
                    // phase 1: orbit + charge-up at the end
                    if (tick % LERP_TICKS == 0) {
                        int ticksToExplosion = circleDuration - tick;
                        boolean charging = ticksToExplosion < CHARGE_TICKS;
                        // charge phase: spin accelerates and the circle shrinks
                        double speedMultiplier = 1.0;
                        double radiusNow = radius;
                        if (charging) {
                            // With CHARGE_TICKS of 10 and 4 ticks left, progress is 0.6. Speed is
                            // then 2.5 times normal and the radius is 64 percent of the configured
                            // value.
                            double chargeProgress = 1.0 - (double) ticksToExplosion / CHARGE_TICKS; // 0 → 1
                            speedMultiplier = 1.0 + chargeProgress * 2.5;
                            radiusNow = radius * (1.0 - chargeProgress * 0.6);
                        }
                        // The angle is recomputed from the tick instead of accumulated, so a speed
                        // change causes a jump in angle rather than a smooth ramp.
                        double angleBase = tick * 0.35 * speedMultiplier;
                        double bob = Math.sin(tick * 0.3) * 0.12;
                        for (int i = 0; i < circling.size(); i++) {
                            ItemDisplay item = circling.get(i);
                            if (item.isDead()) continue;
                            // The items are spaced evenly around the circle by their index.
                            double angle = angleBase + 2 * Math.PI * i / circling.size();
                            double x = center.getX() + radiusNow * Math.cos(angle);
                            double z = center.getZ() + radiusNow * Math.sin(angle);
                            Location target = new Location(center.getWorld(), x, center.getY() + bob, z);
                            item.teleport(target);
                            applySpin(item, CIRCLE_ITEM_SCALE, (float) angle);
                            if (charging) {
                                center.getWorld().spawnParticle(Particle.ENCHANT, target, 2, 0.05, 0.05, 0.05, 0.03);
                            } else if (tick % (LERP_TICKS * 3) == 0) {
                                center.getWorld().spawnParticle(Particle.CRIT, target, 1, 0.02, 0.02, 0.02, 0.0);
                            }
                        }
                    }
                    // ticking sound with rising pitch during the charge
                    if (tick % 4 == 0) {
                        int ticksToExplosion = circleDuration - tick;
                        // Example: 2 ticks before the explosion the pitch is 1.3 + 8 * 0.05 = 1.7.
                        float pitch = ticksToExplosion < CHARGE_TICKS
                                ? 1.3f + (float) ((CHARGE_TICKS - ticksToExplosion) * 0.05)
                                : 1.3f;
                        player.getWorld().playSound(center, plugin.soundOrDefault("animation.sound-tick", Sound.UI_BUTTON_CLICK), 0.5f, pitch);
                    }
                    tick++;
                    return;
                }

                // Phase 2 runs for exactly one tick, right after the last circling tick.
                if (tick == circleDuration + 1) {
                    // phase 2: circling items vanish in an explosion with particle rings
                    circling.forEach(Entity::remove);
                    center.getWorld().spawnParticle(Particle.EXPLOSION, center, 1);
                    center.getWorld().spawnParticle(Particle.FIREWORK, center, 40, 0.4, 0.4, 0.4, 0.15);
                    spawnRing(center, 1.3, effectColor, dustSize);
                    spawnRing(center, 2.1, effectColor, dustSize * 0.75f);
                    if (rare) {
                        // rare wins: an extra particle burst plus a dragon growl
                        center.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, center, 30, 0.5, 0.5, 0.5, 0.3);
                        center.getWorld().spawnParticle(Particle.END_ROD, center, 20, 0.6, 0.6, 0.6, 0.05);
                        center.getWorld().playSound(center, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.4f, 1.7f);
                    }
                    center.getWorld().playSound(center, plugin.soundOrDefault("animation.sound-win", Sound.ENTITY_GENERIC_EXPLODE), 1f, 1f);
                    tick++;
                    return;
                }

                // Each phase boundary is derived from the previous one. With the defaults, the
                // reveal is at tick 42, the hover ends at 57 and the flight ends at 82.
                int explosionEnd = circleDuration + 2;
                int floatEnd = explosionEnd + 15;          // hold at the centre before leaving
                int flightEnd = floatEnd + flightDuration;

                if (tick == explosionEnd) {
                    // phase 3/4: the winning item appears glowing at the centre
                    finalItem[0] = spawnFloatingItem(center, displayItemFor(finalReward), FINAL_ITEM_SCALE);
                    finalItem[0].setGlowing(true);
                    tick++;
                    return;
                }

                if (tick > explosionEnd && tick <= floatEnd) {
                    // hover at the centre with a small vertical bob
                    if (finalItem[0] != null && !finalItem[0].isDead() && (tick - explosionEnd) % LERP_TICKS == 0) {
                        double bob = Math.sin((tick - explosionEnd) * 0.4) * 0.08;
                        finalItem[0].teleport(center.clone().add(0, 0.20 + bob, 0));
                    }
                    if (finalItem[0] != null && !finalItem[0].isDead()) {
                        if (tick % 3 == 0) {
                            center.getWorld().spawnParticle(Particle.END_ROD, finalItem[0].getLocation(), 3, 0.1, 0.1, 0.1, 0.01);
                        }
                        // dust orbiting the hovering item
                        double orbitAngle = tick * 0.5;
                        Location orbitLoc = finalItem[0].getLocation().add(
                                Math.cos(orbitAngle) * 0.35, 0.1, Math.sin(orbitAngle) * 0.35);
                        spawnDust(orbitLoc, effectColor, dustSize * 0.6f, 1, 0);
                    }
                    tick++;
                    return;
                }

                // If the winning display is missing or dead, this branch is skipped and the code
                // falls through to the grant.
                if (tick > floatEnd && tick <= flightEnd && finalItem[0] != null && !finalItem[0].isDead()) {
                    Location previous = finalItem[0].getLocation();
                    if ((tick - floatEnd) % LERP_TICKS == 0) {
                        // Progress reaches 1.0 on the last flight tick only when the flight
                        // duration is a multiple of LERP_TICKS. Otherwise the final position is
                        // short of the eye.
                        double progress = (double) (tick - floatEnd) / flightDuration;
                        Location start = center.clone().add(0, 0.20, 0);
                        // The end point is read on every step, so the item follows the player as
                        // they move.
                        Location end = player.getEyeLocation();
                        double x = start.getX() + (end.getX() - start.getX()) * progress;
                        double y = start.getY() + (end.getY() - start.getY()) * progress;
                        double z = start.getZ() + (end.getZ() - start.getZ()) * progress;
                        Location current = new Location(start.getWorld(), x, y, z);
                        finalItem[0].teleport(current);

                        // dust trail between the previous and the current position
                        for (int step = 1; step <= 3; step++) {
                            // Three trail points at one quarter, one half and three quarters fill
                            // the gap without reaching either end.
                            double t = (double) step / 4;
                            Location trailPoint = previous.clone().add(
                                    (current.getX() - previous.getX()) * t,
                                    (current.getY() - previous.getY()) * t,
                                    (current.getZ() - previous.getZ()) * t);
                            spawnDust(trailPoint, effectColor, dustSize * 0.5f, 1, 0);
                        }
                    }
                    if (tick % 2 == 0) {
                        finalItem[0].getWorld().spawnParticle(Particle.END_ROD, finalItem[0].getLocation(), 1, 0, 0, 0, 0);
                    }
                    tick++;
                    return;
                }

                finishNow();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /** Money rewards have no item of their own; they are shown as the plugin's money item. */
    private ItemStack displayItemFor(Reward reward) {
        return reward.getType() == Reward.RewardType.MONEY
                ? plugin.buildMoneyRewardItem(reward.getMoneyAmount())
                : reward.getItem();
    }

    private void spawnRing(Location center, double radius, Color color, float size) {
        Particle.DustOptions dust = new Particle.DustOptions(color, size);
        for (int i = 0; i < SHOCKWAVE_POINTS; i++) {
            double angle = 2 * Math.PI * i / SHOCKWAVE_POINTS;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location point = new Location(center.getWorld(), x, center.getY(), z);
            center.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
        }
    }

    private void spawnDust(Location location, Color color, float size, int count, double offset) {
        Particle.DustOptions dust = new Particle.DustOptions(color, size);
        location.getWorld().spawnParticle(Particle.DUST, location, count, offset, offset, offset, 0, dust);
    }

    /** Spawns a non-persistent item display that animation code can rotate smoothly per frame. */
    private ItemDisplay spawnFloatingItem(Location location, ItemStack stack, float scale) {
        return location.getWorld().spawn(location, ItemDisplay.class, entity -> {
            entity.setItemStack(stack);
            entity.setBillboard(Display.Billboard.CENTER);
            // These displays are not persistent, so they are not saved with the world. A restart
            // during an animation leaves no stray displays behind.
            entity.setPersistent(false);
            // interpolation matching the update interval keeps
            // circling items from stepping between teleports.
            entity.setInterpolationDuration(LERP_TICKS);
            entity.setInterpolationDelay(0);
            entity.setTeleportDuration(LERP_TICKS);
            entity.setTransformation(buildTransform(scale, 0f));
        });
    }

    /** Rotates the item around Y at the given uniform scale. */
    private void applySpin(ItemDisplay item, float scale, float yawRadians) {
        item.setTransformation(buildTransform(scale, yawRadians));
    }

    /** Builds a Display Entity transform around Y while preserving the requested uniform scale. */
    private Transformation buildTransform(float scale, float yawRadians) {
        // The left rotation spins the item around Y, and the right rotation is the identity.
        return new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(yawRadians, 0, 1, 0),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f(0, 0, 0, 1));
    }
}
