/*
 * Records crate openings, shop purchases, network-wide key use, once-per-player reward wins and
 * daily cooldowns, and serves leaderboards and reward history from them. Every public method
 * branches on db.isEnabled(), and some also on plugin.isVelocitySyncEnabled(). With a database,
 * writes go through db.runAsync and reads through db.runSync or direct queries. Without one, data
 * lives in the shared PlayerStats cache and localHistory, which load() fills from stats.yml.
 * Changes schedule saveNow through markDirtyAndSaveDebounced, and shutdown() writes the file
 * synchronously. The cache is used in both modes; with a database it also holds once-per-player
 * wins and local daily timestamps.
 */
package com.syvania;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Persistenz-Schicht für Statistiken und den Reward-Verlauf.
 *
 * <p>Zwei Modi:
 * <ul>
 *   <li><b>MySQL-Modus</b>: Alles landet in der gemeinsamen Datenbank,
 *       dadurch sind Statistiken serverübergreifend abrufbar.</li>
 *   <li><b>{@code stats.yml}-Modus</b> (Fallback ohne Datenbank): Alles in Memory, wird debounced
 *       in eine YAML-Datei geschrieben. Bietet dieselben serverübergreifenden Garantien
 *       <b>nicht</b>.</li>
 * </ul>
 */
public class StatsManager
{

    /**
     * One drawn reward as recordCrateOpen builds it: moneyAmount is null unless a positive money
     * amount was won, and the timestamp is in epoch seconds; entries loaded from YAML may also
     * carry null reward id, display or server.
     */
    public record HistoryEntry(UUID playerUuid, String username, String crateId, String rewardId,
                               String rewardDisplay, String rewardType, Double moneyAmount,
                               String serverName, long timestampEpochSeconds)
    {
    }

    /** Ergebnis der {@link #tryConsumeDailyOpen}-Prüfung. */
    public record DailyOpenResult(boolean allowed, long remainingSeconds)
    {
    }

    private final SyvaNia plugin;
    private final DatabaseManager db;
    private final File file;                 // nur YAML-Modus
    /**
     * Player stats keyed by UUID; a ConcurrentHashMap so the computeIfAbsent in getOrCreate and
     * the putIfAbsent in the refresh callback act atomically per key.
     */
    private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    /**
     * Only filled without a database, newest entry at index 0; recordCrateOpen, getRecentHistory
     * and buildHistoryList all synchronize on this list itself.
     */
    private final List<HistoryEntry> localHistory = new ArrayList<>();
    /**
     * After each insert the oldest entries are dropped until at most 300 remain.
     */
    private static final int LOCAL_HISTORY_CAP = 300;

    /**
     * Pending debounced save; it is cancelled and replaced on every change, so at most one is
     * outstanding.
     */
    private BukkitTask saveTask;
    /**
     * Set on every YAML-mode change and cleared once saveNow has built its snapshot; volatile so a
     * write on one thread is seen by the others.
     */
    private volatile boolean dirty = false;

    public StatsManager(SyvaNia plugin, DatabaseManager db)
    {
        this.plugin = plugin;
        this.db = db;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
    }

    /** Lädt alte Daten aus YAML — nur nötig, wenn keine Datenbank aktiv ist. */
    public void load()
    {
        // With a database stats.yml is never read, so the cache starts empty and fills only
        // through getOrCreate and getStats.
        if (db.isEnabled()) return;
        if (!file.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players != null)
        {
            for (String uuidStr : players.getKeys(false))
            {
                try
                {
                    // A malformed UUID key throws IllegalArgumentException, and the catch below
                    // skips only that one player.
                    UUID uuid = UUID.fromString(uuidStr);
                    ConfigurationSection ps = players.getConfigurationSection(uuidStr);
                    if (ps == null) continue;
                    PlayerStats stats = new PlayerStats(uuid, ps.getString("username", uuidStr));
                    ConfigurationSection crates = ps.getConfigurationSection("crates");
                    if (crates != null)
                    {
                        for (String crateId : crates.getKeys(false))
                        {
                            // Crate ids are lowercased on load, so a saved key "VIP" is counted
                            // under "vip".
                            stats.getOpensPerCrate().put(crateId.toLowerCase(), crates.getLong(crateId));
                        }
                    }
                    // Tägliche Öffnungen (Cooldown) nur im YAML-Modus persistent gespeichert.
                    ConfigurationSection daily = ps.getConfigurationSection("daily");
                    if (daily != null)
                    {
                        for (String crateId : daily.getKeys(false))
                        {
                            // Values are epoch seconds as written by tryConsumeDailyOpenLocal,
                            // which restores the cooldown across restarts.
                            stats.setLastDailyOpen(crateId, daily.getLong(crateId));
                        }
                    }
                    // Bereits gewonnene „1x pro Spieler"-Rewards.
                    for (String wonKey : ps.getStringList("won-once-rewards"))
                    {
                        stats.getWonOncePerPlayerRewards().add(wonKey);
                    }
                    // The total is not stored in the file, so it is rebuilt as the sum of the
                    // per-crate counts; for example vote: 3 and vip: 2 give 5 opens.
                    long totalOpens = crates != null
                            ? crates.getKeys(false).stream().mapToLong(crates::getLong).sum() : 0;
                    // applyTotals statt recordOpen, damit keine Duplikate in den Crate-Stats entstehen.
                    stats.applyTotals(totalOpens, ps.getDouble("total-money-won", 0));
                    cache.put(uuid, stats);
                } catch (IllegalArgumentException ignored)
                {
                }
            }
        }
        // Entries come in file order, which is newest first because buildHistoryList writes the
        // list in that order.
        List<Map<?, ?>> historyRaw = yaml.getMapList("history");
        for (Map<?, ?> entry : historyRaw)
        {
            try
            {
                // A missing type becomes "ITEM", a missing time becomes 0, and money, reward id,
                // display and server become null. A missing username becomes the text "null"
                // through String.valueOf. Any parse failure, such as a bad UUID or a non-numeric
                // money value, drops just that entry.
                localHistory.add(new HistoryEntry(
                        UUID.fromString(String.valueOf(entry.get("player"))),
                        String.valueOf(entry.get("username")),
                        String.valueOf(entry.get("crate")),
                        entry.get("reward-id") != null ? String.valueOf(entry.get("reward-id")) : null,
                        entry.get("reward-display") != null ? String.valueOf(entry.get("reward-display")) : null,
                        String.valueOf(entry.get("type") != null ? entry.get("type") : "ITEM"),
                        entry.get("money") != null ? Double.valueOf(String.valueOf(entry.get("money"))) : null,
                        entry.get("server") != null ? String.valueOf(entry.get("server")) : null,
                        entry.get("time") != null ? Long.parseLong(String.valueOf(entry.get("time"))) : 0L
                ));
            } catch (Exception ignored)
            {
            }
        }
    }

    // =========================================================
    // Aufzeichnung einer Kisten-Öffnung
    // =========================================================

    public void recordCrateOpen(UUID playerUuid, String username, Crate crate, Reward reward)
    {
        // Only MONEY rewards add to the money total; every other type counts as 0.
        double moneyWon = reward.getType() == Reward.RewardType.MONEY ? reward.getMoneyAmount() : 0;
        // The cache is updated in both modes, so in-memory counts are current before any database
        // write finishes.
        PlayerStats stats = getOrCreate(playerUuid, username);
        // Username aktualisieren, falls der Spieler ihn geändert hat
        stats.setUsername(username);
        stats.recordOpen(crate.getId(), moneyWon);

        // The server name comes from velocity.server-name and falls back to "unknown".
        String serverName = plugin.getConfig().getString("velocity.server-name", "unknown");
        long now = Instant.now().getEpochSecond();
        // Money is kept as null rather than 0 when nothing was won, matching the NULL the database
        // path stores.
        HistoryEntry localEntry = new HistoryEntry(playerUuid, username, crate.getId(),
                reward.getId(), reward.getDisplayName(), reward.getType().name(),
                moneyWon > 0 ? moneyWon : null, serverName, now);

        // In database mode no local history is kept; getRecentHistory then reads the
        // reward_history table instead.
        if (db.isEnabled())
        {
            // Datenbankzugriff asynchron
            db.runAsync(() -> persistOpenToDatabase(playerUuid, username, crate, reward, moneyWon, serverName));
        } else
        {
            synchronized (localHistory)
            {
                // Example: with 300 entries, the new one goes to index 0, the list reaches 301,
                // and the loop removes the single oldest at the end.
                localHistory.add(0, localEntry); // neueste zuerst
                while (localHistory.size() > LOCAL_HISTORY_CAP) localHistory.remove(localHistory.size() - 1);
            }
            markDirtyAndSaveDebounced();
        }
    }

    /**
     * Runs three statements on one connection: a players upsert, a crate_stats upsert and a
     * reward_history insert. SQLExceptions propagate out to db.runAsync. The history insert does
     * not set opened_at, the column queryHistory sorts and reads by.
     */
    private void persistOpenToDatabase(UUID playerUuid, String username, Crate crate,
                                       Reward reward, double moneyWon, String serverName) throws SQLException
    {
        String p = db.getTablePrefix();
        try (Connection c = db.getConnection())
        {
            // Upsert in der Spielertabelle
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + p + "players (player_uuid, username, total_opens, total_money_won, last_seen) "
                            + "VALUES (?, ?, 1, ?, CURRENT_TIMESTAMP) "
                            + "ON DUPLICATE KEY UPDATE username = VALUES(username), "
                            + "total_opens = total_opens + 1, "
                            + "total_money_won = total_money_won + VALUES(total_money_won), "
                            + "last_seen = CURRENT_TIMESTAMP"))
            {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, username);
                // For non-money rewards this is 0, so the money total stays unchanged.
                ps.setDouble(3, moneyWon);
                ps.executeUpdate();
            }
            // Crate-Stats upserten
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + p + "crate_stats (player_uuid, crate_id, opens) VALUES (?, ?, 1) "
                            + "ON DUPLICATE KEY UPDATE opens = opens + 1"))
            {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, crate.getId());
                ps.executeUpdate();
            }
            // Verlaufseintrag einfügen
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + p + "reward_history (player_uuid, username, crate_id, reward_id, "
                            + "reward_display, reward_type, money_amount, server_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, username);
                ps.setString(3, crate.getId());
                ps.setString(4, reward.getId());
                ps.setString(5, reward.getDisplayName());
                ps.setString(6, reward.getType().name());
                // Non-money rewards store SQL NULL, which queryHistory maps back to a null
                // moneyAmount.
                if (moneyWon > 0) ps.setDouble(7, moneyWon);
                else ps.setNull(7, Types.DOUBLE);
                ps.setString(8, serverName);
                ps.executeUpdate();
            }
        }
    }

    // =========================================================
    // Shop-Kauf
    // =========================================================

    /** Persistiert einen Shop-Kauf (nur im MySQL-Modus). */
    public void recordPurchase(UUID playerUuid, String username, String crateId, double price)
    {
        // Without a database, purchases are not recorded at all.
        if (!db.isEnabled()) return;
        // The config is read on the calling thread; only the insert runs inside runAsync.
        String serverName = plugin.getConfig().getString("velocity.server-name", "unknown");
        db.runAsync(() ->
        {
            String p = db.getTablePrefix();
            try (Connection c = db.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "INSERT INTO " + p + "purchases (player_uuid, username, crate_id, price, server_name) "
                                 + "VALUES (?, ?, ?, ?, ?)"))
            {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, username);
                ps.setString(3, crateId);
                ps.setDouble(4, price);
                ps.setString(5, serverName);
                ps.executeUpdate();
            }
        });
    }

    // =========================================================
    // Netzwerkweite Schlüssel als verbraucht markieren
    // =========================================================

    /**
     * Versucht, einen Schlüssel netzwerkweit als verbraucht zu markieren.
     * Gibt {@code true} zurück, wenn die Öffnung erlaubt ist (Key gültig),
     * und {@code false}, wenn der Key bereits woanders eingelöst wurde.
     *
     * <p>Nur im MySQL-Modus wirksam — ohne Datenbank gibt es kein netzwerkweites
     * Register, die Prüfung erlaubt daher immer.</p>
     */
    public boolean tryConsumeKeyNetworkWide(UUID keyUuid, String crateId, UUID playerUuid)
    {
        // Without a database every key is accepted, so the same key can open a crate again.
        if (!db.isEnabled()) return true; // kein DB → Key nicht tracken (einzelner Server)
        String p = db.getTablePrefix();
        String serverName = plugin.getConfig().getString("velocity.server-name", "unknown");
        // Runs synchronously on the caller's thread. It claims the key by inserting it, and a
        // duplicate key_uuid makes the insert fail with a constraint violation.
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO " + p + "used_keys (key_uuid, crate_id, player_uuid, server_name) "
                             + "VALUES (?, ?, ?, ?)"))
        {
            ps.setString(1, keyUuid.toString());
            ps.setString(2, crateId);
            ps.setString(3, playerUuid.toString());
            ps.setString(4, serverName);
            ps.executeUpdate();
            return true; // Zeile eingefügt → Key war noch nicht verbraucht → erlaubt
        } catch (SQLIntegrityConstraintViolationException e)
        {
            // Eindeutiger Schlüssel kollidierte → Key bereits verbraucht
            return false;
        } catch (SQLException e)
        {
            // Only SQL errors other than the constraint violation reach here, since the more
            // specific catch comes first. These are logged and the opening is allowed.
            plugin.getLogger().log(Level.WARNING,
                    "Key-Sync-Prüfung fehlgeschlagen, erlaube Öffnung sicherheitshalber: " + e.getMessage(), e);
            return true; // Fail-open
        }
    }

    // =========================================================
    // „1x pro Spieler"-Rewards
    // =========================================================

    /**
     * Prüft, ob ein Spieler einen {@code once-per-player}-Reward bereits gewonnen hat.
     *
     * <p>Mit <b>aktivem Velocity-Sync</b> (und vorhandener Datenbank) wird dafür die gemeinsame
     * MySQL-Tabelle {@code reward_wins} abgefragt — so gilt der Reward netzwerkweit nur einmal,
     * auch wenn der Spieler zwischen Servern wechselt. Sonst greift nur der lokale Cache.</p>
     */
    public boolean hasWonOncePerPlayer(UUID playerUuid, String crateId, String rewardId)
    {
        // The shared table is used only with both a database and velocity sync. With a database
        // but no sync, wins live only in the cache, because saveNow does not write while the
        // database is enabled.
        if (db.isEnabled() && plugin.isVelocitySyncEnabled())
        {
            String p = db.getTablePrefix();
            try (Connection c = db.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "SELECT 1 FROM " + p + "reward_wins WHERE player_uuid = ? AND crate_id = ? AND reward_id = ?"))
            {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, crateId);
                ps.setString(3, rewardId);
                try (ResultSet rs = ps.executeQuery())
                {
                    // Any matching row means the reward was already won.
                    return rs.next();
                }
            } catch (SQLException e)
            {
                plugin.getLogger().log(Level.WARNING,
                        "1x-pro-Spieler-Prüfung fehlgeschlagen, erlaube sicherheitshalber: " + e.getMessage(), e);
                // On a query error the reward counts as not yet won, so it can be drawn.
                return false;
            }
        }
        // A player with no cache entry has won nothing.
        PlayerStats stats = cache.get(playerUuid);
        return stats != null && stats.hasWonOncePerPlayer(crateId, rewardId);
    }

    /**
     * Markiert einen {@code once-per-player}-Reward als gewonnen — im Cache sowie (falls
     * Velocity-Sync aktiv) idempotent in der gemeinsamen Tabelle {@code reward_wins}.
     */
    public void markWonOncePerPlayer(UUID playerUuid, String username, String crateId, String rewardId)
    {
        // The cache is updated first in every mode, so the local check in hasWonOncePerPlayer sees
        // the win at once.
        getOrCreate(playerUuid, username).markWonOncePerPlayer(crateId, rewardId);
        if (db.isEnabled() && plugin.isVelocitySyncEnabled())
        {
            // With INSERT IGNORE, MySQL turns a duplicate-key error into a warning, so marking the
            // same win twice leaves one row.
            db.runAsync(() ->
            {
                String p = db.getTablePrefix();
                try (Connection c = db.getConnection();
                     PreparedStatement ps = c.prepareStatement(
                             "INSERT IGNORE INTO " + p + "reward_wins (player_uuid, crate_id, reward_id) VALUES (?, ?, ?)"))
                {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, crateId);
                    ps.setString(3, rewardId);
                    ps.executeUpdate();
                }
            });
        } else
        {
            // Also reached with a database but sync off; saveNow then returns without writing.
            markDirtyAndSaveDebounced();
        }
    }

    // =========================================================
    // Statistik-Abruf
    // =========================================================

    public PlayerStats getOrCreate(UUID uuid, String username)
    {
        // The username is used only when the entry is created; existing entries keep their name
        // unless setUsername is called, as recordCrateOpen does.
        return cache.computeIfAbsent(uuid, id -> new PlayerStats(id, username));
    }

    /**
     * Prüft, ob ein Spieler diese tägliche Kiste innerhalb des Cooldowns bereits geöffnet hat,
     * und markiert sie — falls erlaubt — als geöffnet.
     *
     * <p>Mit <b>aktivem Velocity-Sync</b> (und vorhandener Datenbank) wird dafür die gemeinsame
     * MySQL-Tabelle {@code daily_opens} betrieben — so gilt der Cooldown netzwerkweit, auch wenn der
     * Spieler zwischen Servern wechselt. Andernfalls greift nur der lokale Cooldown.</p>
     *
     * @param cooldownSeconds die Wartezeit zwischen zwei Öffnungen in Sekunden
     */
    public DailyOpenResult tryConsumeDailyOpen(UUID playerUuid, String username, String crateId, long cooldownSeconds)
    {
        // The shared table is used only when both conditions hold; otherwise the cooldown is per
        // server through the cache.
        if (db.isEnabled() && plugin.isVelocitySyncEnabled())
        {
            return tryConsumeDailyOpenDatabase(playerUuid, crateId, cooldownSeconds);
        }
        return tryConsumeDailyOpenLocal(playerUuid, username, crateId, cooldownSeconds);
    }

    /** Atomare Prüfung + Verbrauch über die gemeinsame MySQL-Tabelle (Row-Lock). */
    private DailyOpenResult tryConsumeDailyOpenDatabase(UUID playerUuid, String crateId, long cooldownSeconds)
    {
        // Check and update run in one transaction. SELECT ... FOR UPDATE locks an existing row, so
        // concurrent calls for the same player and crate wait until commit or rollback instead of
        // both passing the check.
        String p = db.getTablePrefix();
        try (Connection c = db.getConnection())
        {
            c.setAutoCommit(false);
            try
            {
                Long last = null;
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT last_opened_at FROM " + p + "daily_opens "
                                + "WHERE player_uuid = ? AND crate_id = ? FOR UPDATE"))
                {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, crateId);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        if (rs.next())
                        {
                            // The stored timestamp is converted to epoch seconds so it can be
                            // compared with Instant.now().
                            last = rs.getTimestamp("last_opened_at").toInstant().getEpochSecond();
                        }
                    }
                }
                if (last != null)
                {
                    // Example: cooldown 86400, last opened 80000 seconds ago, so elapsed 80000 is
                    // below 86400 and the open is denied with 6400 seconds remaining.
                    long elapsed = Instant.now().getEpochSecond() - last;
                    if (elapsed < cooldownSeconds)
                    {
                        // Rolling back ends the transaction and releases the row lock without
                        // changing anything.
                        c.rollback();
                        return new DailyOpenResult(false, cooldownSeconds - elapsed);
                    }
                }
                // A first open inserts the row; a later one overwrites the time with the
                // database's CURRENT_TIMESTAMP.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + p + "daily_opens (player_uuid, crate_id, last_opened_at) "
                                + "VALUES (?, ?, CURRENT_TIMESTAMP) "
                                + "ON DUPLICATE KEY UPDATE last_opened_at = CURRENT_TIMESTAMP"))
                {
                    ps.setString(1, playerUuid.toString());
                    ps.setString(2, crateId);
                    ps.executeUpdate();
                }
                c.commit();
                return new DailyOpenResult(true, 0L);
            } catch (SQLException e)
            {
                // The failed transaction is rolled back and the error rethrown to the outer catch,
                // which logs it and allows the open.
                c.rollback();
                throw e;
            }
        } catch (SQLException e)
        {
            plugin.getLogger().log(Level.WARNING,
                    "Daily-Cooldown-Prüfung fehlgeschlagen, erlaube Öffnung sicherheitshalber: " + e.getMessage(), e);
            return new DailyOpenResult(true, 0L); // Fail-open
        }
    }

    /** Lokaler Cooldown über den PlayerStats-Cache. */
    private DailyOpenResult tryConsumeDailyOpenLocal(UUID playerUuid, String username, String crateId, long cooldownSeconds)
    {
        // Timestamps live in the cache and reach stats.yml only in YAML mode, since saveNow skips
        // while the database is enabled.
        PlayerStats stats = getOrCreate(playerUuid, username);
        long now = Instant.now().getEpochSecond();
        Long last = stats.getLastDailyOpen(crateId);
        if (last != null)
        {
            long elapsed = now - last;
            // The comparison is strict, so elapsed exactly equal to the cooldown is already
            // allowed.
            if (elapsed < cooldownSeconds)
            {
                return new DailyOpenResult(false, cooldownSeconds - elapsed);
            }
        }
        // The new time is stored only on success, so denied attempts do not extend the cooldown.
        stats.setLastDailyOpen(crateId, now);
        markDirtyAndSaveDebounced();
        return new DailyOpenResult(true, 0L);
    }

    /** Gibt die Stats des Spielers zurück. MySQL: lädt asynchron und füllt den Cache. */
    public PlayerStats getStats(UUID uuid, String username)
    {
        // The cached object is returned at once. With a database, refreshed values arrive later
        // into this same instance, because getOrCreate has already put it in the cache.
        PlayerStats stats = getOrCreate(uuid, username);
        if (db.isEnabled())
        {
            refreshFromDatabaseAsync(uuid, username);
        }
        return stats;
    }

    /**
     * Loads on the database path and hands the result to the second callback; it returns without
     * waiting.
     */
    private void refreshFromDatabaseAsync(UUID uuid, String username)
    {
        db.runAsync(
                () -> loadStatsFromDatabase(uuid, username),
                loaded -> {
                    // A null result leaves the cache untouched.
                    if (loaded == null) return;
                    // Only totals and per-crate opens come from the database; the cached daily
                    // timestamps and once-per-player wins are kept.
                    PlayerStats cached = cache.putIfAbsent(uuid, loaded);
                    if (cached != null)
                    {
                        cached.applyTotals(loaded.getTotalOpens(), loaded.getTotalMoneyWon());
                        // Clearing before putAll also removes crates that no longer appear in the
                        // database.
                        cached.getOpensPerCrate().clear();
                        cached.getOpensPerCrate().putAll(loaded.getOpensPerCrate());
                    }
                }
        );
    }

    /**
     * Builds a fresh PlayerStats from the players and crate_stats rows. If no players row exists,
     * applyTotals is not called. Crate ids are taken as stored, without the lowercasing load()
     * applies.
     */
    private PlayerStats loadStatsFromDatabase(UUID uuid, String username) throws SQLException
    {
        String p = db.getTablePrefix();
        PlayerStats stats = new PlayerStats(uuid, username);
        try (Connection c = db.getConnection())
        {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT total_opens, total_money_won FROM " + p + "players WHERE player_uuid = ?"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // applyTotals statt recordOpen, um keine doppelten Crate-Counts zu erzeugen.
                        stats.applyTotals(rs.getLong("total_opens"), rs.getDouble("total_money_won"));
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT crate_id, opens FROM " + p + "crate_stats WHERE player_uuid = ?"))
            {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                        stats.getOpensPerCrate().put(rs.getString("crate_id"), rs.getLong("opens"));
                }
            }
        }
        return stats;
    }

    /** Die Top N Spieler nach Gesamt-Öffnungen — gibt eine fertige Liste zurück. */
    public List<PlayerStats> getTopByOpens(int limit)
    {
        // Without a database, every cached player is sorted by total opens, highest first. Only
        // players present in the cache are ranked.
        if (!db.isEnabled())
        {
            List<PlayerStats> list = new ArrayList<>(cache.values());
            list.sort(Comparator.comparingLong(PlayerStats::getTotalOpens).reversed());
            // subList returns a view of the sorted copy, capped at limit entries.
            return list.size() > limit ? list.subList(0, limit) : list;
        }
        // The query goes through db.runSync with an empty immutable list as the second argument.
        return db.runSync(() -> queryTop(limit, "total_opens"), List.of());
    }

    /** Die Top N Spieler nach gewonnenem Geld — gibt eine fertige Liste zurück. */
    public List<PlayerStats> getTopByMoney(int limit)
    {
        // Same ranking as getTopByOpens, but by total money won.
        if (!db.isEnabled())
        {
            List<PlayerStats> list = new ArrayList<>(cache.values());
            list.sort(Comparator.comparingDouble(PlayerStats::getTotalMoneyWon).reversed());
            return list.size() > limit ? list.subList(0, limit) : list;
        }
        return db.runSync(() -> queryTop(limit, "total_money_won"), List.of());
    }

    /**
     * orderColumn is concatenated into the SQL and receives only the two fixed column names from
     * this class; limit is bound as a parameter. The rows carry only totals, so the per-crate maps
     * stay unfilled.
     */
    private List<PlayerStats> queryTop(int limit, String orderColumn) throws SQLException
    {
        String p = db.getTablePrefix();
        List<PlayerStats> result = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT player_uuid, username, total_opens, total_money_won FROM "
                             + p + "players ORDER BY " + orderColumn + " DESC LIMIT ?"))
        {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    PlayerStats stats = new PlayerStats(
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("username"));
                    stats.applyTotals(rs.getLong("total_opens"), rs.getDouble("total_money_won"));
                    result.add(stats);
                }
            }
        }
        return result;
    }

    /** Die letzten N Reward-Verläufe eines Spielers. */
    public List<HistoryEntry> getRecentHistory(UUID playerUuid, int limit)
    {
        // The list is scanned newest first, and the scan stops once limit matches are collected.
        // For example, limit 5 returns that player's five most recent entries.
        if (!db.isEnabled())
        {
            synchronized (localHistory)
            {
                List<HistoryEntry> matches = new ArrayList<>();
                for (HistoryEntry entry : localHistory)
                {
                    if (entry.playerUuid().equals(playerUuid)) matches.add(entry);
                    if (matches.size() >= limit) break;
                }
                return matches;
            }
        }
        // Uses the same db.runSync pattern as the leaderboards, with an empty list as the second
        // argument.
        return db.runSync(() -> queryHistory(playerUuid, limit), List.of());
    }

    private List<HistoryEntry> queryHistory(UUID playerUuid, int limit) throws SQLException
    {
        String p = db.getTablePrefix();
        List<HistoryEntry> result = new ArrayList<>();
        try (Connection c = db.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT * FROM " + p + "reward_history WHERE player_uuid = ? ORDER BY opened_at DESC LIMIT ?"))
        {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // getObject is checked first because getDouble returns 0 for SQL NULL, which
                    // would turn "no money" into 0.0.
                    Double money = rs.getObject("money_amount") != null
                            ? rs.getDouble("money_amount") : null;
                    result.add(new HistoryEntry(
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("username"),
                            rs.getString("crate_id"),
                            rs.getString("reward_id"),
                            rs.getString("reward_display"),
                            rs.getString("reward_type"),
                            money,
                            rs.getString("server_name"),
                            rs.getTimestamp("opened_at").toInstant().getEpochSecond()
                    ));
                }
            }
        }
        return result;
    }

    // =========================================================
    // Debounced-save (nur YAML-Modus) und Shutdown
    // =========================================================

    private void markDirtyAndSaveDebounced()
    {
        // Each call cancels the pending task and schedules a new one 40 ticks later, about two
        // seconds at 20 ticks per second. A burst of changes therefore produces one write 40 ticks
        // after the last change.
        dirty = true;
        if (saveTask != null) saveTask.cancel();
        saveTask = Bukkit.getScheduler().runTaskLater(plugin, this::saveNow, 40L);
    }

    /** Speichert alle Stats in {@code stats.yml} — nur im YAML-Modus aktiv. */
    public void saveNow()
    {
        // Database mode never writes the file, and an unchanged state skips the rebuild.
        if (db.isEnabled() || !dirty)
        {
            return;
        }

        // A fresh configuration is built from the whole cache each time, so the file is rewritten
        // completely. Total opens are not written because load() recomputes them from the crate
        // counts.
        YamlConfiguration yaml = new YamlConfiguration();
        for (PlayerStats stats : cache.values())
        {
            String base = "players." + stats.getUuid();
            yaml.set(base + ".username", stats.getUsername());
            yaml.set(base + ".total-money-won", stats.getTotalMoneyWon());
            for (Map.Entry<String, Long> entry : stats.getOpensPerCrate().entrySet())
            {
                yaml.set(base + ".crates." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry : stats.getDailyOpenTimestamps().entrySet())
            {
                yaml.set(base + ".daily." + entry.getKey(), entry.getValue());
            }
            // The list is written only when non-empty; on load an absent key reads as an empty
            // list.
            if (!stats.getWonOncePerPlayerRewards().isEmpty())
            {
                yaml.set(base + ".won-once-rewards", new ArrayList<>(stats.getWonOncePerPlayerRewards()));
            }
        }

        yaml.set("history", buildHistoryList());

        // The flag is cleared after the snapshot and before the write. A change during the write
        // sets it again and schedules another save.
        dirty = false;
        // Only the file write runs off the calling thread, on the finished snapshot.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
        {
            try
            {
                file.getParentFile().mkdirs();
                yaml.save(file);
            } catch (IOException e)
            {
                // A failed write is only logged; dirty is already false, so the next change
                // triggers the next attempt.
                plugin.getLogger().severe("Konnte stats.yml nicht speichern: " + e.getMessage());
            }
        });
    }

    /**
     * Builds maps with exactly the keys load() reads back. The "money" key is left out when the
     * amount is null, and load() then restores null.
     */
    private List<Map<String, Object>> buildHistoryList()
    {
        List<Map<String, Object>> historyList = new ArrayList<>();
        synchronized (localHistory)
        {
            for (HistoryEntry entry : localHistory)
            {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("player", entry.playerUuid().toString());
                map.put("username", entry.username());
                map.put("crate", entry.crateId());
                map.put("reward-id", entry.rewardId());
                map.put("reward-display", entry.rewardDisplay());
                map.put("type", entry.rewardType());
                if (entry.moneyAmount() != null) map.put("money", entry.moneyAmount());
                map.put("server", entry.serverName());
                map.put("time", entry.timestampEpochSeconds());
                historyList.add(map);
            }
        }
        return historyList;
    }

    /**
     * Writes synchronously on the calling thread, so the file is complete when the method returns,
     * with the same layout saveNow produces.
     */
    public void shutdown()
    {
        // The pending debounced save is cancelled so it cannot run after this final write.
        if (saveTask != null) saveTask.cancel();
        // Nothing is written in database mode or when no change is pending.
        if (db.isEnabled() || !dirty) return;

        YamlConfiguration yaml = new YamlConfiguration();
        for (PlayerStats stats : cache.values())
        {
            String base = "players." + stats.getUuid();
            yaml.set(base + ".username", stats.getUsername());
            yaml.set(base + ".total-money-won", stats.getTotalMoneyWon());
            for (Map.Entry<String, Long> entry : stats.getOpensPerCrate().entrySet())
            {
                yaml.set(base + ".crates." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry : stats.getDailyOpenTimestamps().entrySet())
            {
                yaml.set(base + ".daily." + entry.getKey(), entry.getValue());
            }
            if (!stats.getWonOncePerPlayerRewards().isEmpty())
            {
                yaml.set(base + ".won-once-rewards", new ArrayList<>(stats.getWonOncePerPlayerRewards()));
            }
        }
        // The history is written here as well; without it a stop would drop it from stats.yml.
        yaml.set("history", buildHistoryList());
        try
        {
            // mkdirs creates the plugin data folder if it does not exist yet, so save can create
            // the file.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e)
        {
            // A failure here is only logged, and changes since the last successful save are not in
            // the file.
            plugin.getLogger().severe("Konnte stats.yml beim Herunterfahren nicht speichern: " + e.getMessage());
        }
    }
}
