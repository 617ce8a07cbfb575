/*
 * Holds an optional MySQL/MariaDB connection pool and a worker thread pool for database work.
 * init() must run first: it builds the Hikari pool, tests a connection, creates the worker threads
 * and the tables, and only then sets enabled; any failure closes the pool and leaves enabled
 * false. The runAsync and runSync helpers check enabled and quietly do nothing or return a
 * fallback, so callers may use them whether or not a database is configured. shutdown() drains the
 * workers before closing the pool.
 */
package com.syvania;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Verwaltet den optionalen MySQL/MariaDB-Backend-Speicher über einen Hikari-
 * Verbindungspool.
 *
 * Verhalten:
 * - Mit {@code database.enabled: false} (Standard) tut diese Klasse nichts;
 *   {@link SyvaNia} nutzt dann lokale YAML-Dateien.
 * - Mit aktivierter DB wird beim Start versucht eine Verbindung aufzubauen.
 *   Schlägt der Versuch fehl, fällt das Plugin auf YAML zurück und protokolliert
 *   eine Warnung mit dem Fehler.
 * - Asynchrone Operationen laufen über einen internen Executor, damit der
 *   Hauptthread nicht blockiert.
 */
public class DatabaseManager {

    private final SyvaNia plugin;
    /**
     * Null unless init() ran with the database enabled; after a failed init() it is set but
     * closed.
     */
    private HikariDataSource dataSource;
    /**
     * Only created once the test connection succeeds, so it stays null when the connection fails.
     */
    private ExecutorService executor;
    /**
     * Volatile so that a change made by init() or shutdown() is seen by every thread calling the
     * run helpers.
     */
    private volatile boolean enabled = false;
    /**
     * Prepended to every table name; only replaced from the config when the database is enabled.
     */
    private String tablePrefix = "syvania_";

    public DatabaseManager(SyvaNia plugin) {
        this.plugin = plugin;
    }

    /* ------------------------------------------------------------------ */
    /*  Verbindungsaufbau & Schema                                         */
    /* ------------------------------------------------------------------ */

    public void init() {
        if (!plugin.getConfig().getBoolean("database.enabled", false)) {
            plugin.getLogger().info("MySQL/MariaDB ist deaktiviert - SyvaNia nutzt lokale YAML-Dateien.");
            return;
        }
        // Read before the pool is built so that createSchema() already uses the configured prefix.
        this.tablePrefix = plugin.getConfig().getString("database.table-prefix", "syvania_");
        try {
            HikariConfig config = buildHikariConfig();
            // With the initialization fail timeout set in buildHikariConfig(), the pool
            // constructor itself can throw when no connection comes up, which ends in the catch
            // block below.
            this.dataSource = new HikariDataSource(config);
            // Sofort eine Verbindung testen, damit ein Fehler früh erkannt wird.
            try (Connection c = dataSource.getConnection()) {
            }
            // Uses the same size formula as the pool, at least 2 threads (a configured pool-size
            // of 1 gives 2); daemon threads do not keep the JVM alive at server stop.
            this.executor = Executors.newFixedThreadPool(
                Math.max(2, plugin.getConfig().getInt("database.pool-size", 6)),
                r -> {
                    Thread t = new Thread(r, "SyvaNia-DB");
                    t.setDaemon(true);
                    return t;
                });
            // Tables exist before enabled becomes true, so no queued task can run against a
            // missing table.
            createSchema();
            // Set last, so enabled is true only if pool, test connection, worker threads and
            // schema all succeeded.
            this.enabled = true;
            plugin.getLogger().info("MySQL/MariaDB-Verbindung erfolgreich hergestellt.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Konnte keine Verbindung zur Datenbank herstellen - SyvaNia läuft mit lokalen YAML-Dateien weiter.", e);
            // Closes the pool opened before the failure, so no connections stay open while the
            // plugin runs on YAML.
            shutdownDataSourceQuietly();
            this.enabled = false;
        }
    }

    private HikariConfig buildHikariConfig() {
        HikariConfig config = new HikariConfig();
        String host = plugin.getConfig().getString("database.host", "localhost");
        int port = plugin.getConfig().getInt("database.port", 3306);
        String database = plugin.getConfig().getString("database.database", "syvania");
        boolean useSsl = plugin.getConfig().getBoolean("database.use-ssl", false);

        String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
            + "?useSSL=" + useSsl
            + "&autoReconnect=true&characterEncoding=utf8";
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(plugin.getConfig().getString("database.username", "root"));
        config.setPassword(plugin.getConfig().getString("database.password", ""));
        config.setPoolName("SyvaNia-Pool");
        // Same formula as the worker thread count in init().
        config.setMaximumPoolSize(Math.max(2, plugin.getConfig().getInt("database.pool-size", 6)));
        config.setMinimumIdle(1);
        // Maximum time in milliseconds a getConnection() call waits for a free connection before
        // failing.
        config.setConnectionTimeout(plugin.getConfig().getLong("database.connection-timeout-ms", 8000));
        config.setInitializationFailTimeout(5000);
        // These three driver properties turn on the JDBC driver's prepared-statement cache: up to
        // 250 statements of at most 2048 characters each.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return config;
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so this can run at each start: existing
     * tables and their data are kept, but their columns are not changed to match these
     * definitions.
     */
    private void createSchema() throws SQLException {
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            // One row per player, keyed by the 36-character UUID string.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "players ("
                + "player_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "username VARCHAR(16) NOT NULL,"
                + "total_opens BIGINT NOT NULL DEFAULT 0,"
                + "total_money_won DOUBLE NOT NULL DEFAULT 0,"
                + "first_seen TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "last_seen TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP"
                + ")");
            // The composite key allows one counter row per player and crate pair.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "crate_stats ("
                + "player_uuid CHAR(36) NOT NULL,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "opens BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (player_uuid, crate_id)"
                + ")");
            // An append-only log with an auto-increment id; the two indexes serve lookups by
            // player and by crate.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "reward_history ("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "player_uuid CHAR(36) NOT NULL,"
                + "username VARCHAR(16) NOT NULL,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "reward_id VARCHAR(64),"
                + "reward_display VARCHAR(255),"
                + "reward_type VARCHAR(16) NOT NULL,"
                + "money_amount DOUBLE,"
                + "server_name VARCHAR(64),"
                + "opened_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "INDEX idx_player (player_uuid),"
                + "INDEX idx_crate (crate_id)"
                + ")");
            // key_uuid is the primary key, so inserting the same key a second time fails with a
            // duplicate-key error.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "used_keys ("
                + "key_uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "player_uuid CHAR(36) NOT NULL,"
                + "server_name VARCHAR(64),"
                + "used_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP"
                + ")");
            // Letzte Öffnung pro Spieler und Kiste.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "daily_opens ("
                + "player_uuid CHAR(36) NOT NULL,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "last_opened_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "PRIMARY KEY (player_uuid, crate_id)"
                + ")");
            // Gewonnene Belohnungen: pro Spieler, Kiste und reward_id höchstens ein Eintrag.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "reward_wins ("
                + "player_uuid CHAR(36) NOT NULL,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "reward_id VARCHAR(64) NOT NULL,"
                + "won_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "PRIMARY KEY (player_uuid, crate_id, reward_id)"
                + ")");
            // Käufe.
            s.execute("CREATE TABLE IF NOT EXISTS " + tablePrefix + "purchases ("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "player_uuid CHAR(36) NOT NULL,"
                + "username VARCHAR(16) NOT NULL,"
                + "crate_id VARCHAR(64) NOT NULL,"
                + "price DOUBLE NOT NULL,"
                + "server_name VARCHAR(64),"
                + "purchased_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP"
                + ")");
        }
    }

    /**
     * True only between a fully successful init() and shutdown().
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the default prefix when the database is disabled.
     */
    public String getTablePrefix() {
        return tablePrefix;
    }

    /* ------------------------------------------------------------------ */
    /*  Verbindungsausleihe & Ausführung                                   */
    /* ------------------------------------------------------------------ */

    /**
     * Leiht eine Verbindung aus dem Pool. Der Aufrufer ist für das Schließen
     * verantwortlich (z.B. mit try-with-resources). Nicht aus mehreren Threads
     * gleichzeitig auf derselben Verbindung arbeiten.
     */
    public Connection getConnection() throws SQLException {
        // Does not check enabled and goes straight to the pool, so callers should check
        // isEnabled() first.
        return dataSource.getConnection();
    }

    /**
     * Führt eine DB-Operation asynchron aus (Fire-and-forget). Fehler werden
     * protokolliert, brechen den Aufrufer aber nicht ab.
     */
    public void runAsync(DbTask task) {
        // Drops the task silently when the database is off or shutting down; the caller is not
        // told.
        if (!enabled || executor == null || executor.isShutdown()) {
            return;
        }
        // The returned Future is discarded, so errors must be caught and logged inside the task or
        // they would vanish.
        executor.submit(() -> {
            try {
                task.run();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Datenbankoperation fehlgeschlagen: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Führt eine DB-Operation asynchron aus und liefert das Ergebnis auf dem
     * Hauptthread an {@code onMainThread} zurück.
     */
    public <T> void runAsync(DbSupplier<T> supplier, Consumer<T> onMainThread) {
        // In this case, as on any error, onMainThread is never called, so callers must not wait
        // for it.
        if (!enabled || executor == null || executor.isShutdown()) {
            return;
        }
        executor.submit(() -> {
            try {
                T result = supplier.get();
                // The result is handed back through the Bukkit scheduler so the consumer runs on
                // the main server thread; it may be null if the supplier returned null.
                plugin.getServer().getScheduler().runTask(plugin, () -> onMainThread.accept(result));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Datenbankoperation fehlgeschlagen: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Führt eine synchrone DB-Operation aus, wenn das Ergebnis sofort benötigt
     * wird. Gibt {@code fallback} zurück, wenn die DB deaktiviert ist oder ein
     * Fehler auftritt.
     */
    public <T> T runSync(DbSupplier<T> supplier, T fallback) {
        // Runs on the calling thread and blocks it for the whole query.
        if (!enabled) {
            return fallback;
        }
        try {
            return supplier.get();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Datenbankoperation fehlgeschlagen: " + e.getMessage(), e);
            return fallback;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Lebenszyklus                                                       */
    /* ------------------------------------------------------------------ */

    public void shutdown() {
        if (executor != null) {
            // Workers stop first and the pool closes afterwards, so queued tasks can still borrow
            // connections while they finish; after 5 seconds, shutdownNow() interrupts whatever is
            // left.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
        shutdownDataSourceQuietly();
        // Cleared after closing, so later runAsync calls return early and runSync returns its
        // fallback.
        this.enabled = false;
    }

    private void shutdownDataSourceQuietly() {
        // Covers both a pool that was never built and one already closed by a failed init().
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /** Funktionales Interface für DB-Operationen ohne Rückgabewert. */
    @FunctionalInterface
    public interface DbTask {
        /**
         * Declaring SQLException lets task lambdas call JDBC directly; runAsync catches and logs
         * it.
         */
        void run() throws SQLException;
    }

    /** Funktionales Interface für DB-Operationen mit Rückgabewert. */
    @FunctionalInterface
    public interface DbSupplier<T> {
        /**
         * Like DbTask but returns a value, which runSync passes back or replaces with the fallback
         * on error.
         */
        T get() throws SQLException;
    }
}
