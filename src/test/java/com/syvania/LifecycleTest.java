package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @TempDir
    Path dir;

    /** Job 1. */
    @Test
    void startWritesConfigAndStopSavesCratesAndRemovesDisplays() throws Exception {
        // The folder starts empty, so the plugin loads 0 crates and writes a default config.yml.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 3 64 3
                give Alex DIAMOND
                cmd Alex crate addreward gold 10 d
                cmd Alex crate setlocation gold
                crate list
                entities
                stop
                """));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(StandIn.file(dir, "config.yml"));
        // 86400 seconds is one day.
        assertEquals(86400, config.getInt("daily.cooldown-seconds"));
        assertTrue(out.contains("SyvaNia aktiviert - 0 Crate(s) geladen"), out);
        assertTrue(out.contains("gold §7(1 Rewards, Standort gesetzt)"), out);
        // A crate with a location shows two entities, and after stop none are left, so stop
        // removes the displays it placed.
        assertEquals(2, StandIn.lines(out, "[entities] ").size(), out);
        assertTrue(out.contains("[server] stopped, 0 entities left"), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        assertEquals(10.0, crates.getDouble("crates.gold.rewards.d.chance"));
        assertEquals(3.0, crates.getDouble("crates.gold.location.x"));
    }

    /** Job 14: config and crates are read again from disk and the displays are rebuilt. */
    @Test
    void reloadReadsConfigAndCratesFromDisk() throws Exception {
        // The session stays open so the files can be changed on disk before the reload command is
        // sent.
        StandIn.Session server = StandIn.start(dir, false);
        server.send(StandIn.script("""
                join Alex op
                crate create gold
                look Alex 3 64 3
                cmd Alex crate setlocation gold
                """));
        // The files are replaced only after the server has handled the script and a short pause,
        // so the reload is what reads these edits.
        server.sync();
        Thread.sleep(300);
        YamlConfiguration crates = new YamlConfiguration();
        crates.set("crates.gold.display-name", "Neu");
        // This file replaces the whole crates.yml, so every value the reload should see, including
        // the location, is written here.
        crates.set("crates.gold.location", java.util.Map.of("world", "world", "x", 3.0, "y", 64.0, "z", 3.0));
        crates.set("crates.gold.particle-effect", "FLAME");
        crates.save(StandIn.file(dir, "crates.yml"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(StandIn.file(dir, "config.yml"));
        config.set("hologram.height-offset", 3.0);
        config.set("particles.enabled", false);
        config.save(StandIn.file(dir, "config.yml"));
        server.send("crate reload", "entities", "effects", "tick 60", "effects");
        String out = server.stop();
        assertTrue(out.contains("[console] §aKonfiguration und Crates wurden neu geladen."), out);
        // The height offset of 3.0 puts the text at 64 + 3 = 67, and x and z get 0.5 added for the
        // block centre: 3.50,67.00,3.50.
        assertTrue(out.contains("[entities] TextDisplay 2 3.50,67.00,3.50 text=\"Neu\\n"), out);
        // The second effects line is taken after 60 ticks, and with particles turned off it reads
        // none.
        assertEquals("[effects] none", StandIn.lines(out, "[effects] ").get(1), out);
    }

    /** crates.yml and stats.yml are written and read back across a restart. */
    @Test
    void cratesAndStatsSurviveARestart() throws Exception {
        StandIn.config(dir, "cooldown.open-ms", 0);
        // The same id d is added with 2,5 and with 2.5, and the crate still lists one reward.
        // Sneaking skips the animation, so the win is granted and recorded in this first run.
        StandIn.run(dir, StandIn.script("""
                join Alex op
                crate create gold
                look Alex 3 64 3
                cmd Alex crate setlocation gold
                give Alex DIAMOND
                cmd Alex crate addreward gold 2,5 d
                cmd Alex crate addreward gold 2.5 d
                crate setprice gold 7
                crate daily gold
                crate rewardonce gold d
                right Alex 3 64 3
                sneak Alex
                """));
        // Second start on the same folder: everything checked below must come from the files saved
        // by the first run.
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                crate list
                crate stats Alex
                crate history Alex
                entities
                right Alex 3 64 3
                """));
        assertTrue(out.contains("SyvaNia aktiviert - 1 Crate(s) geladen"), out);
        assertTrue(out.contains("gold §7(1 Rewards, Standort gesetzt)"), out);
        // The one open in the first run appears in the stats and in the history with its DIAMOND.
        assertTrue(out.contains("§7Top-Crates: §fgold (1)"), out);
        assertTrue(out.contains("§7- §fgold §7-> §fDIAMOND"), out);
        assertEquals(2, StandIn.lines(out, "[entities] ").size(), out);
        // Reward d is once per player and was won in the first run, so this refusal shows that the
        // win survived the restart.
        assertTrue(out.contains("[to Alex] §cIn dieser Crate gibt es für dich keine Belohnung mehr."), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        assertEquals(7.0, crates.getDouble("crates.gold.key-price"));
        assertTrue(crates.getBoolean("crates.gold.daily"));
    }
}
