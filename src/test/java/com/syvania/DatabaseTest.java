/*
 * Runs the plugin against a real database whose host, port, name and credentials come from the
 * SYVANIA_DB_* environment variables. The class is skipped when the host is unset. Each test
 * writes the database settings into a plugin folder with config and drives the server through
 * StandIn scripts. It then checks the result both in the server output and directly in the tables
 * through connect and count. One table prefix is shared by all tests of a run, so their tables
 * stay apart from those of other runs against the same database.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MySQL/MariaDB storage (job 29) and network-wide sync (job 30) against the database that .ci/run starts. */
class DatabaseTest {

    private static final String HOST = System.getenv("SYVANIA_DB_HOST");
    /**
     * Built from the start time in base 36; for example, a nanoTime of 1295 gives "tzz_". A new
     * value each run keeps tables of separate runs apart.
     */
    private static final String PREFIX = "t" + Long.toString(System.nanoTime(), 36) + "_";

    @TempDir
    Path dir;

    @BeforeAll
    static void needsDatabase() {
        // assumeTrue marks the whole class as skipped, not failed, when the host variable is
        // missing.
        assumeTrue(HOST != null, "SYVANIA_DB_* not set; .ci/run sets them");
    }

    private static int port() {
        return Integer.parseInt(System.getenv().getOrDefault("SYVANIA_DB_PORT", "3306"));
    }

    /**
     * The velocity flag turns network sync on or off, and the folder name is used as the server
     * name. An open cooldown of 0 lets a script open the same crate twice in a row.
     */
    private static void config(Path folder, int port, boolean velocity) throws Exception {
        StandIn.config(folder, "database.enabled", true, "database.host", HOST, "database.port", port,
                "database.database", System.getenv("SYVANIA_DB_NAME"), "database.username", System.getenv("SYVANIA_DB_USER"),
                "database.password", System.getenv("SYVANIA_DB_PASSWORD"), "database.table-prefix", PREFIX,
                "velocity.enabled", velocity, "velocity.server-name", folder.getFileName().toString(),
                "cooldown.open-ms", 0);
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + port() + "/" + System.getenv("SYVANIA_DB_NAME"),
                System.getenv("SYVANIA_DB_USER"), System.getenv("SYVANIA_DB_PASSWORD"));
    }

    /**
     * Values are bound as 1-based parameters in order, and the first column of the first row is
     * returned. Each query used here is therefore an aggregate or a single-row select.
     */
    private static long count(String sql, Object... values) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Job 29: opens, history, purchases, stats and top lists go through the database. */
    @Test
    void storesOpensHistoryPurchasesAndStats() throws Exception {
        config(dir, port(), false);
        StandIn.Session server = StandIn.start(dir, false);
        server.send(StandIn.script("""
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                cmd Alex crate edit gold
                click Alex 44
                click Alex 13
                chat Alex 100 1
                crate givekey Alex gold 2
                right Alex 5 64 5
                sneak Alex
                right Alex 5 64 5
                sneak Alex
                crate setprice gold 5
                money Alex 50
                cmd Alex crate shop
                click Alex 10 SHIFT_LEFT
                """));
        server.sync();
        // Polls every 100 ms for up to 20 seconds until both opens and the purchase appear in the
        // tables, failing with the server output when time runs out.
        long end = System.currentTimeMillis() + 20_000;
        // COALESCE turns the NULL sum of an empty players table into 0.
        while (count("SELECT COALESCE(SUM(total_opens), 0) FROM " + PREFIX + "players") < 2
                || count("SELECT COUNT(*) FROM " + PREFIX + "purchases") < 1) {
            assertTrue(System.currentTimeMillis() < end, server.output());
            Thread.sleep(100);
        }
        server.send("crate stats Alex", "crate top", "crate top money", "crate history Alex");
        String out = server.stop();
        assertTrue(out.contains("[SyvaNia] INFO: MySQL/MariaDB-Verbindung erfolgreich hergestellt."), out);
        assertTrue(out.contains("[console] §7Öffnungen gesamt: §f2"), out);
        assertTrue(out.contains("[console] §7#1 §fAlex §7- §f2\n"), out);
        // The money top list shows 200, because two opens each won the 100 money reward entered
        // with chance 1.
        assertTrue(out.contains("[console] §7#1 §fAlex §7- §f200 Taler"), out);
        assertEquals(2, StandIn.lines(out, "[console] §7- §fgold §7-> §f100 Taler").size(), out);
        // The shop purchase is recorded with the price of 5 set just before it, under the buyer's
        // name.
        assertEquals(1, count("SELECT COUNT(*) FROM " + PREFIX + "purchases WHERE price = ? AND username = ?", 5.0, "Alex"));
        assertEquals(2, count("SELECT opens FROM " + PREFIX + "crate_stats"));
        // While the database is in use, no stats.yml is written.
        assertFalse(StandIn.file(dir, "stats.yml").exists());
    }

    /** Without network sync the daily cooldown and once-per-player wins stay after /crate stats reloads the totals. */
    @Test
    void statsRefreshKeepsDailyAndOnceWins() throws Exception {
        config(dir, port(), false);
        StandIn.Session server = StandIn.start(dir, false);
        server.send(StandIn.script("""
                join Alex op
                join Bea
                crate create day
                crate create once
                give Alex DIAMOND
                look Alex 3 64 1
                cmd Alex crate setlocation day
                cmd Alex crate addreward day 1 dia
                look Alex 5 64 1
                cmd Alex crate setlocation once
                cmd Alex crate addreward once 1 dia
                crate rewardonce once dia
                crate daily day
                right Bea 3 64 1
                sneak Bea
                crate givekey Bea once 2
                hold Bea 1
                right Bea 5 64 1
                sneak Bea
                cmd Bea crate stats
                """));
        server.sync();
        Thread.sleep(1000);
        server.send("tick 5", "right Bea 3 64 1", "right Bea 5 64 1");
        String out = server.stop();
        assertTrue(out.contains("[to Bea] §7Öffnungen gesamt: §f2"), out);
        // Only the first round won: the daily crate opened without a key, and the once crate with
        // one of the two keys.
        assertEquals(2, StandIn.lines(out, "[title Bea] §6DIAMOND").size(), out);
        // The remaining wait is matched as 23 or 24 hours with any minutes, so the check holds
        // whichever hour the remainder rounds to.
        assertTrue(out.matches("(?s).*\\[to Bea\\] §cDiese Crate kannst du erst in §f2[34]h \\d+m §cwieder öffnen\\..*"), out);
        // A second key is still held, yet the crate refuses, because its only reward is
        // once-per-player and already won.
        assertTrue(out.contains("[to Bea] §cIn dieser Crate gibt es für dich keine Belohnung mehr."), out);
    }

    /** An unreachable database logs a warning and the plugin keeps working on YAML. */
    @Test
    void unreachableDatabaseFallsBackToYaml() throws Exception {
        int closed;
        // Binding port 0 takes a free port from the system. Closing the socket at once leaves a
        // port where nothing listens, so the database connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Network sync is enabled as well, and the YAML fallback still applies.
        config(dir, closed, true);
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 5 64 5
                cmd Alex crate setlocation gold
                give Alex DIAMOND
                cmd Alex crate addreward gold 1 dia
                crate givekey Alex gold 1
                hold Alex 1
                right Alex 5 64 5
                sneak Alex
                crate top
                """));
        assertTrue(out.contains("[SyvaNia] WARNING: Konnte keine Verbindung zur Datenbank herstellen - SyvaNia läuft "
                + "mit lokalen YAML-Dateien weiter."), out);
        assertTrue(out.contains("(lokale YAML-Dateien)."), out);
        assertTrue(out.contains("[console] §7#1 §fAlex §7- §f1"), out);
        // With the database unavailable, opens are counted in stats.yml under the crate id.
        assertTrue(StandIn.read(dir, "stats.yml").contains("gold: 1"), out);
    }

    /** Job 30: a used key UUID, the daily cooldown and once-per-player wins are shared between servers. */
    @Test
    void networkWideSync(@TempDir Path other) throws Exception {
        // Two separate folders named lobby and survival act as two servers. Each uses its folder
        // name as server name, with the same database and table prefix.
        Path a = Files.createDirectories(dir.resolve("lobby"));
        Path b = Files.createDirectories(other.resolve("survival"));
        config(a, port(), true);
        config(b, port(), true);
        StandIn.Session server = StandIn.start(a, false);
        server.send(StandIn.script("""
                join Alex op
                crate create keyed
                crate create day
                crate create once
                give Alex DIAMOND
                look Alex 1 64 1
                cmd Alex crate setlocation keyed
                cmd Alex crate addreward keyed 1 dia
                look Alex 3 64 1
                cmd Alex crate setlocation day
                cmd Alex crate addreward day 1 dia
                look Alex 5 64 1
                cmd Alex crate setlocation once
                cmd Alex crate addreward once 1 dia
                crate rewardonce once dia
                crate daily day
                crate givekey Alex keyed 1
                crate givekey Alex once 1
                inv Alex
                """));
        server.sync();
        // The first key given lands in slot 1, after the diamond in slot 0, and its UUID is read
        // from that inventory line.
        Matcher key = Pattern.compile("1: TRIPWIRE_HOOK x1 .*syvania-key-uuid=([0-9a-f-]{36})").matcher(server.output());
        assertTrue(key.find(), server.output());
        // Recording that UUID as used by player x on a server named elsewhere makes the key count
        // as already redeemed.
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO " + PREFIX
                + "used_keys (key_uuid, crate_id, player_uuid, server_name) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, key.group(1));
            ps.setString(2, "keyed");
            ps.setString(3, "x");
            ps.setString(4, "elsewhere");
            ps.executeUpdate();
        }
        server.send(StandIn.script("""
                hold Alex 1
                right Alex 1 64 1
                right Alex 3 64 1
                sneak Alex
                hold Alex 2
                right Alex 5 64 1
                sneak Alex
                inv Alex
                """));
        String first = server.stop();
        // The key is refused and stays in slot 1, while day and once each give a diamond title.
        assertTrue(first.contains("[to Alex] §cDieser Schlüssel wurde bereits eingelöst."), first);
        assertTrue(first.contains("[inv Alex] 1: TRIPWIRE_HOOK x1 "), first);
        assertEquals(2, StandIn.lines(first, "[title Alex] §6DIAMOND").size(), first);

        // The second server gets the same crates and locations by copying crates.yml. Only the
        // shared tables can then carry the cooldown and the once-per-player win across.
        Files.copy(StandIn.file(a, "crates.yml").toPath(), StandIn.file(b, "crates.yml").toPath());
        String second = StandIn.run(b, StandIn.script("""
                join Alex op
                right Alex 3 64 1
                crate givekey Alex once 1
                right Alex 5 64 1
                inv Alex
                """));
        assertTrue(second.matches("(?s).*\\[to Alex\\] §cDiese Crate kannst du erst in §f2[34]h \\d+m §cwieder öffnen\\..*"), second);
        assertTrue(second.contains("[to Alex] §cIn dieser Crate gibt es für dich keine Belohnung mehr."), second);
        // The fresh key for once stays in slot 0 because the open is refused, and no diamond is
        // won on this server.
        assertTrue(second.contains("[inv Alex] 0: TRIPWIRE_HOOK x1 "), second);
        assertFalse(second.contains("[title Alex] §6DIAMOND"), second);
    }
}
