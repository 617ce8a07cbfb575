package com.syvania;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Particle;

/**
 * A single crate: a named container that holds a weighted pool of {@link Reward}s
 * and is bound to one physical block location in the world.
 * <p>
 * Total chance does not need to equal 100; spawn chance for a given roll is
 * {@code rewardChance / totalChance}.
 */
public class Crate {

    private final String id;
    private String displayName;
    private Location location;
    private final List<Reward> rewards = new ArrayList<>();
    private final Random random = new Random();
    private double keyPrice;
    private boolean daily;
    private Particle particleEffect;
    private ParticleAnimationType particleAnimationType = ParticleAnimationType.STATIC;

    public Crate(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public double getKeyPrice() {
        return keyPrice;
    }

    public void setKeyPrice(double keyPrice) {
        this.keyPrice = keyPrice;
    }

    public boolean isDaily() {
        return daily;
    }

    public void setDaily(boolean daily) {
        this.daily = daily;
    }

    public Particle getParticleEffect() {
        return particleEffect;
    }

    public void setParticleEffect(Particle particleEffect) {
        this.particleEffect = particleEffect;
    }

    public ParticleAnimationType getParticleAnimationType() {
        return particleAnimationType;
    }

    /** Null falls back to {@link ParticleAnimationType#STATIC}. */
    public void setParticleAnimationType(ParticleAnimationType particleAnimationType) {
        this.particleAnimationType = particleAnimationType != null ? particleAnimationType
                : ParticleAnimationType.STATIC;
    }

    /** Keys can be bought only when a positive price is set. */
    public boolean isForSale() {
        return keyPrice > 0.0;
    }

    public void addReward(Reward reward) {
        rewards.add(reward);
    }

    public boolean removeReward(String rewardId) {
        // The match ignores case, so every reward whose id differs only in case is removed as
        // well.
        return rewards.removeIf(r -> r.getId().equalsIgnoreCase(rewardId));
    }

    /**
     * Rolls one reward using weighted chance selection. Returns null if this
     * crate has no rewards configured.
     */
    public Reward rollReward() {
        return rollReward(reward -> true);
    }

    /**
     * Rolls one reward that the predicate accepts.
     * Chances are renormalised across the eligible pool. Returns null if no
     * eligible reward exists.
     */
    public Reward rollReward(Predicate<Reward> eligible) {
        // The pool is a fresh list, so the predicate never alters the crate's own reward list and
        // later edits to rewards do not affect a roll in progress.
        List<Reward> pool = new ArrayList<>();
        for (Reward r : rewards) {
            if (eligible.test(r)) pool.add(r);
        }
        if (pool.isEmpty()) return null;

        double total = pool.stream().mapToDouble(Reward::getChance).sum();
        // Example with chances 5, 15 and 30: total is 50, the roll falls in [0, 50), and the
        // rewards cover (0, 5], (5, 20] and (20, 50].
        double roll = random.nextDouble() * total;
        double cursor = 0;
        for (Reward r : pool) {
            cursor += r.getChance();
            // The comparison is inclusive, so a roll of exactly 0 picks the first eligible reward
            // even when that reward has chance 0.
            if (roll <= cursor) return r;
        }
        // Reached only when rounding in the running sum leaves the cursor just below the roll, or
        // when every chance is zero or negative.
        return pool.get(pool.size() - 1);
    }

    /** True if the given location is the exact block this crate is bound to. */
    public boolean matchesLocation(Location loc) {
        // A bound location whose world is unloaded or missing never matches.
        if (location == null || loc == null || location.getWorld() == null) return false;
        // Only block coordinates are compared, so any point inside the block matches.
        return location.getWorld().equals(loc.getWorld())
                && location.getBlockX() == loc.getBlockX()
                && location.getBlockY() == loc.getBlockY()
                && location.getBlockZ() == loc.getBlockZ();
    }

    /**
     * This sums over all rewards, eligible or not, so it can differ from the total used by a
     * filtered roll.
     */
    public double totalChance() {
        return rewards.stream().mapToDouble(Reward::getChance).sum();
    }
}
