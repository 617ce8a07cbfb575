package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void startWritesConfigAndStopSavesCratesAndRemovesDisplays() throws Exception {
        String out = StandIn.run(dir,
                "join Alex op",
                "crate create gold",
                "look Alex 3 64 3",
                "give Alex DIAMOND",
                "cmd Alex crate addreward gold 10 d",
                "cmd Alex crate setlocation gold",
                "crate list",
                "entities",
                "stop");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(StandIn.file(dir, "config.yml"));
        assertEquals(86400, config.getInt("daily.cooldown-seconds"));
        assertTrue(out.contains("SyvaNia aktiviert - 0 Crate(s) geladen"), out);
        assertTrue(out.contains("gold §7(1 Rewards, Standort gesetzt)"), out);
        assertEquals(2, StandIn.lines(out, "[entities] ").size(), out);
        assertTrue(out.contains("[server] stopped, 0 entities left"), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        assertEquals(10.0, crates.getDouble("crates.gold.rewards.d.chance"));
        assertEquals(3.0, crates.getDouble("crates.gold.location.x"));
    }
}
