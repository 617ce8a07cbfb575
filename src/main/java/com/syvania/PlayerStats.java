/*
 * Keeps one player's crate statistics in memory: total opens, total money won, opens per crate,
 * the last daily-reward time per crate, and the once-per-player rewards already won. Every crate
 * ID is lowercased before it keys a map or set, so the crate part of a lookup ignores case, while
 * reward IDs keep their case. recordOpen adds to the counters and applyTotals overwrites the
 * totals. The map and set getters return the live collections, so callers who write to them change
 * this object.
 */
package com.syvania;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Statistik-Modell fuer einen Spieler (In-Memory).
 */
public class PlayerStats {

    private final UUID uuid;
    private String username;
    private long totalOpens;
    private double totalMoneyWon;
    /**
     * Keyed by lowercased crate ID; LinkedHashMap keeps the order in which crates were first
     * opened.
     */
    private final Map<String, Long> opensPerCrate = new LinkedHashMap<>();
    // Crate-ID (lowercase) -> Epoch-Sekunden der letzten Tages-Belohnung
    private final Map<String, Long> dailyOpenTimestamps = new LinkedHashMap<>();
    // Crate-ID (lowercase) :: Reward-ID, die schon einmal gewonnen wurde (fuer onePerPlayer-Rewards)
    private final Set<String> wonOncePerPlayerRewards = new LinkedHashSet<>();

    public PlayerStats(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTotalOpens() {
        return totalOpens;
    }

    public double getTotalMoneyWon() {
        return totalMoneyWon;
    }

    public Map<String, Long> getOpensPerCrate() {
        return opensPerCrate;
    }

    /**
     * Returns 0 for a crate never opened; crateId must be non-null because toLowerCase is called
     * on it.
     */
    public long getOpensFor(String crateId) {
        return opensPerCrate.getOrDefault(crateId.toLowerCase(), 0L);
    }

    public Map<String, Long> getDailyOpenTimestamps() {
        return dailyOpenTimestamps;
    }

    /**
     * Returns a boxed Long so that null can mean no daily reward has been recorded for this crate
     * yet.
     */
    public Long getLastDailyOpen(String crateId) {
        return dailyOpenTimestamps.get(crateId.toLowerCase());
    }

    public void setLastDailyOpen(String crateId, long epochSeconds) {
        dailyOpenTimestamps.put(crateId.toLowerCase(), epochSeconds);
    }

    /**
     * For example, two calls of recordOpen("Gold", 25.0) give totalOpens 2, totalMoneyWon 50.0 and
     * opensPerCrate {"gold"=2}; merge inserts 1 on the first open and adds 1 after that.
     */
    public void recordOpen(String crateId, double moneyWon) {
        totalOpens++;
        totalMoneyWon += moneyWon;
        opensPerCrate.merge(crateId.toLowerCase(), 1L, Long::sum);
    }

    /**
     * Replaces only the two totals and leaves opensPerCrate alone, so afterwards the per-crate
     * counts need not add up to totalOpens.
     */
    public void applyTotals(long totalOpensValue, double totalMoneyWonValue) {
        this.totalOpens = totalOpensValue;
        this.totalMoneyWon = totalMoneyWonValue;
    }

    public Set<String> getWonOncePerPlayerRewards() {
        return wonOncePerPlayerRewards;
    }

    public boolean hasWonOncePerPlayer(String crateId, String rewardId) {
        // The key is "crate::reward", for example ("Gold", "sword") gives "gold::sword"; it must
        // be built the same way as in markWonOncePerPlayer.
        return wonOncePerPlayerRewards.contains(crateId.toLowerCase() + "::" + rewardId);
    }

    public void markWonOncePerPlayer(String crateId, String rewardId) {
        wonOncePerPlayerRewards.add(crateId.toLowerCase() + "::" + rewardId);
    }
}
