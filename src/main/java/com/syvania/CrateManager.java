/*
 * Holds crates in memory under lower-cased ids in insertion order and mirrors them to crates.yml
 * in the plugin data folder. The constructor runs load, which rebuilds the map from the file,
 * skips sections that are not sections, and falls back for unknown particle, animation or reward
 * type names. createCrate, importOrReplace and a successful deleteCrate call save, which builds a
 * YAML snapshot on the calling thread and writes it on an async task while the plugin is enabled,
 * or directly otherwise. Each snapshot is numbered, and the synchronized writeToDisk drops any
 * snapshot older than the last one written, so out-of-order async writes cannot put an older state
 * on disk.
 */
package com.syvania;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Responsible for saving and loading all crates in/from crates.yml and managing
 * the live list of crate instances in memory.
 */
public class CrateManager {

    private final SyvaNia plugin;
    private final File file;
    /**
     * Insertion order fixes both which crate getCrateAt finds first and the order in which crates
     * are saved.
     */
    private final Map<String, Crate> crates = new LinkedHashMap<>();
    /**
     * Numbers of the latest snapshot and of the last one written, so an older snapshot never
     * overwrites a newer one.
     */
    private final AtomicLong saveCount = new AtomicLong();
    /**
     * Only read and written inside the synchronized writeToDisk.
     */
    private long writtenSave;

    public CrateManager(SyvaNia plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "crates.yml");
        load();
    }

    /**
     * Returns the live map, not a copy, and changes made through it are not saved until one of the
     * saving methods runs.
     */
    public Map<String, Crate> getCrates() {
        return crates;
    }

    /**
     * Lookup lowercases the id; crates loaded from the file are stored under the lower-cased key
     * as well.
     */
    public Optional<Crate> get(String id) {
        return Optional.ofNullable(crates.get(id.toLowerCase()));
    }

    /**
     * Creates an empty crate with the given id and immediately persists it.
     */
    public Crate createCrate(String id) {
        // Lower-cases the id, and an existing crate with the same id is replaced.
        Crate crate = new Crate(id.toLowerCase());
        crates.put(crate.getId(), crate);
        save();
        return crate;
    }

    /** Adds or replaces a crate and persists it. */
    public Crate importOrReplace(Crate crate) {
        // Stored under the crate's own id as given, without lower-casing.
        crates.put(crate.getId(), crate);
        save();
        return crate;
    }

    /** Deletes a crate by id and writes the updated configuration to disk. */
    public boolean deleteCrate(String id) {
        boolean removed = crates.remove(id.toLowerCase()) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /** Returns the crate whose position matches the given location. */
    public Optional<Crate> getCrateAt(Location loc) {
        // When locations overlap, the earliest inserted crate wins.
        return crates.values().stream().filter(c -> c.matchesLocation(loc)).findFirst();
    }

    public void load() {
        // Clearing before the file check makes a missing file yield an empty map.
        crates.clear();
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection cratesSection = yaml.getConfigurationSection("crates");
        if (cratesSection == null) return;

        for (String id : cratesSection.getKeys(false)) {
            ConfigurationSection cs = cratesSection.getConfigurationSection(id);
            if (cs == null) continue;
            // Ids that differ only in case collapse to one key, and the later section overwrites
            // the earlier one.
            Crate crate = new Crate(id.toLowerCase());
            crate.setDisplayName(cs.getString("display-name", id));
            crate.setKeyPrice(cs.getDouble("key-price", 0));
            crate.setDaily(cs.getBoolean("daily", false));
            if (cs.contains("particle-effect")) {
                try {
                    crate.setParticleEffect(Particle.valueOf(cs.getString("particle-effect")));
                } catch (IllegalArgumentException ignored) {
                    // Invalid particle name: keep the default.
                }
            }
            if (cs.contains("particle-animation")) {
                try {
                    crate.setParticleAnimationType(
                        ParticleAnimationType.valueOf(cs.getString("particle-animation"))
                    );
                } catch (IllegalArgumentException ignored) {
                    // Invalid animation name: keep the default.
                }
            }

            // Restore location if one was saved.
            if (cs.isConfigurationSection("location")) {
                ConfigurationSection loc = cs.getConfigurationSection("location");
                // A missing or unloaded world name leaves the crate without a location; it still
                // loads, but location-based lookups and displays skip it.
                World world = Bukkit.getWorld(loc.getString("world", ""));
                if (world != null) {
                    crate.setLocation(new Location(world,
                        loc.getDouble("x"), loc.getDouble("y"), loc.getDouble("z")));
                }
            }

            // Load all rewards for this crate.
            ConfigurationSection rewardsSection = cs.getConfigurationSection("rewards");
            if (rewardsSection != null) {
                for (String rewardId : rewardsSection.getKeys(false)) {
                    ConfigurationSection rs = rewardsSection.getConfigurationSection(rewardId);
                    if (rs == null) continue;

                    // Restore the base item stack from Base64 and apply the chance.
                    ItemStack item = ItemSerialization.itemStackFromBase64(rs.getString("item"));
                    // A missing chance counts as 1.0.
                    double chance = rs.getDouble("chance", 1.0);
                    Reward reward = new Reward(rewardId, item, chance);

                    // Default to ITEM type when no type field is present in the config.
                    String typeName = rs.getString("type", Reward.RewardType.ITEM.name());
                    // The type name is matched case-insensitively, and an unknown name falls back
                    // to ITEM.
                    try {
                        reward.setType(Reward.RewardType.valueOf(typeName.toUpperCase()));
                    } catch (IllegalArgumentException ignored) {
                        reward.setType(Reward.RewardType.ITEM);
                    }

                    // Only MONEY and COMMAND rewards read extra fields.
                    if (reward.getType() == Reward.RewardType.MONEY) {
                        reward.setMoneyAmount(rs.getDouble("money-amount", 0));
                    } else if (reward.getType() == Reward.RewardType.COMMAND) {
                        reward.setCommand(rs.getString("command", ""));
                    }
                    if (rs.contains("display-name")) {
                        reward.setDisplayName(rs.getString("display-name"));
                    }
                    reward.setOnePerPlayer(rs.getBoolean("one-per-player", false));
                    crate.addReward(reward);
                }
            }
            crates.put(crate.getId(), crate);
        }
    }

    public void save() {
        YamlConfiguration yaml = buildYaml();
        // The number is taken after the snapshot is built, so a higher number always belongs to a
        // later snapshot on this thread.
        long number = saveCount.incrementAndGet();
        // A disabled plugin cannot schedule tasks, so saves during shutdown are written directly
        // on the calling thread.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> writeToDisk(yaml, number));
        } else {
            writeToDisk(yaml, number);
        }
    }

    /**
     * All crate state is read here, on the calling thread, so the async write only touches the
     * finished YamlConfiguration.
     */
    private YamlConfiguration buildYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Crate crate : crates.values()) {
            String base = "crates." + crate.getId();
            yaml.set(base + ".display-name", crate.getDisplayName());
            // Price, daily flag and one-per-player are written only when set; load supplies 0,
            // false and false when they are absent.
            if (crate.getKeyPrice() > 0) {
                yaml.set(base + ".key-price", crate.getKeyPrice());
            }
            if (crate.isDaily()) {
                yaml.set(base + ".daily", true);
            }
            if (crate.getParticleEffect() != null) {
                yaml.set(base + ".particle-effect", crate.getParticleEffect().name());
            }
            if (crate.getParticleAnimationType() != ParticleAnimationType.STATIC) {
                yaml.set(base + ".particle-animation", crate.getParticleAnimationType().name());
            }
            Location loc = crate.getLocation();
            if (loc != null && loc.getWorld() != null) {
                yaml.set(base + ".location.world", loc.getWorld().getName());
                yaml.set(base + ".location.x", loc.getX());
                yaml.set(base + ".location.y", loc.getY());
                yaml.set(base + ".location.z", loc.getZ());
            }

            // Save each reward; rewards without an id get a generated key.
            int i = 0;
            for (Reward reward : crate.getRewards()) {
                // The counter advances only for rewards without an id, e.g. ids null, a, null are
                // saved as reward-0, a, reward-1.
                String rewardId = reward.getId() != null ? reward.getId() : "reward-" + i++;
                String rBase = base + ".rewards." + rewardId;
                yaml.set(rBase + ".item", ItemSerialization.itemStackToBase64(reward.getItem()));
                yaml.set(rBase + ".chance", reward.getChance());
                yaml.set(rBase + ".type", reward.getType().name());
                // In Bukkit's configuration API, setting null removes the key, so a reward with no
                // display name writes no entry.
                yaml.set(rBase + ".display-name", reward.getDisplayName());
                if (reward.isOnePerPlayer()) {
                    yaml.set(rBase + ".one-per-player", true);
                }
                if (reward.getType() == Reward.RewardType.MONEY) {
                    yaml.set(rBase + ".money-amount", reward.getMoneyAmount());
                } else if (reward.getType() == Reward.RewardType.COMMAND) {
                    yaml.set(rBase + ".command", reward.getCommand());
                }
            }
        }
        return yaml;
    }

    private synchronized void writeToDisk(YamlConfiguration yaml, long number) {
        // Snapshots with an equal or newer number are written, e.g. if snapshot 6 is written
        // before the task for 5 runs, 5 is dropped.
        if (number < writtenSave) return;
        writtenSave = number;
        try {
            // Creates the data folder on first save.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // The error is only logged, and the caller never sees it.
            plugin.getLogger().severe("Konnte crates.yml nicht speichern: " + e.getMessage());
        }
    }
}
