/*
 * Checks the import command, which reads crate files from another plugin's crates folder and turns
 * them into entries of crates.yml. Each test writes YAML into a temporary server folder, runs
 * console commands through StandIn and then checks both the console output and the crates.yml it
 * leaves. The first test covers each reward shape the importer takes or skips. The second covers a
 * refused file, a missing file and importing all files at once.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: crates read from plugins/PhoenixCratesLite/crates/*.yml. */
class ImportTest {

    @TempDir
    Path dir;

    /**
     * Six rewards, each checking one rule; 3 is disabled and 6 is air, and both are skipped.
     * Reward 1 has weight 5 and percentage 50 and ends with chance 5, so weight is preferred.
     * Reward 2 has only percentage 20 and reuses the id dia, so it is stored as dia-2. Reward 4
     * has weight 0, ends at 1.0 and takes its custom:sword item from internal-storage. Reward 5
     * has no win-items and falls back to its display-item.
     */
    private static final String VOTE = """
            identifier: VoteCrate
            display-name: "&aVote Kiste"
            internal-storage:
              items:
                sword:
                  ==: org.bukkit.inventory.ItemStack
                  type: DIAMOND
                  meta:
                    display-name: Super
                    lore: [a, b]
            rewards:
              '1':
                identifier: dia
                weight: 5
                percentage: 50
                win-items:
                  '0':
                    material: diamond
                    amount: 2
                    display-name: "&bGlitzer"
                    lore: ["&7selten"]
              '2':
                identifier: dia
                percentage: 20
                win-items:
                  - ==: org.bukkit.inventory.ItemStack
                    type: STONE
                    amount: 3
              '3':
                enabled: false
                win-items:
                  '0':
                    material: paper
              '4':
                weight: 0
                win-items:
                  '0':
                    material: custom:sword
                    amount: 0
              '5':
                display-item:
                  material: emerald
              '6':
                win-items:
                  '0':
                    material: air
            """;

    /**
     * createDirectories does not fail when the folder already exists, so two writes in one test
     * share it.
     */
    private void write(String name, String yaml) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/PhoenixCratesLite/crates"));
        Files.writeString(folder.resolve(name), yaml);
    }

    /**
     * Imported items are stored as Base64 strings under "<id>.item", so they must be decoded
     * before their type, amount or meta can be checked.
     */
    private static ItemStack item(ConfigurationSection rewards, String id) {
        return ItemSerialization.itemStackFromBase64(rewards.getString(id + ".item"));
    }

    @Test
    void importOneFileWithEveryItemForm() throws Exception {
        write("Vote.yml", VOTE);
        // "Vote" names the file without its .yml ending, and the identifier VoteCrate becomes the
        // lower-case crate id votecrate.
        String out = StandIn.run(dir, "crate importphoenix Vote", "crate list");
        assertTrue(out.contains("[console] §aCrate 'votecrate' aus PhoenixCrates importiert: §f4 Belohnung(en) "
                + "§7(2 ohne Item übersprungen)§a."), out);
        ConfigurationSection rewards = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"))
                .getConfigurationSection("crates.votecrate.rewards");
        // The keys keep the source order 1, 2, 4, 5, and a reward without an identifier is named
        // reward-<source key>.
        assertEquals(List.of("dia", "dia-2", "reward-4", "reward-5"), List.copyOf(rewards.getKeys(false)));
        assertEquals(5.0, rewards.getDouble("dia.chance"));
        assertEquals(20.0, rewards.getDouble("dia-2.chance"));
        assertEquals(1.0, rewards.getDouble("reward-4.chance"));
        ItemStack glitter = item(rewards, "dia");
        assertEquals(2, glitter.getAmount());
        assertEquals("§bGlitzer", glitter.getItemMeta().getDisplayName());
        assertEquals(List.of("§7selten"), glitter.getItemMeta().getLore());
        assertEquals(3, item(rewards, "dia-2").getAmount());
        ItemStack custom = item(rewards, "reward-4");
        assertEquals("Super", custom.getItemMeta().getDisplayName());
        // The custom item's amount of 0 in the source is stored as 1.
        assertEquals(1, custom.getAmount());
        assertEquals("EMERALD", item(rewards, "reward-5").getType().name());
    }

    /** A file with no usable reward is refused and leaves the crate of that id alone; "all" goes on. */
    @Test
    void fileWithoutUsableRewardsIsRefused() throws Exception {
        write("Vote.yml", VOTE);
        // The only reward names a material that does not exist, so the file has no usable reward.
        write("keep.yml", "rewards:\n  '1':\n    win-items:\n      '0':\n        material: nothing\n");
        String out = StandIn.run(dir, StandIn.script("""
                join Alex op
                give Alex DIAMOND
                crate create keep
                cmd Alex crate addreward keep 1 mine
                crate importphoenix keep
                crate importphoenix missing
                crate importphoenix all
                """));
        // A refusal also lists the files found in the crates folder.
        assertTrue(out.contains("[console] §cKeine gültigen Belohnungen (mit Item) in der Datei gefunden.\n"
                + "[console] §7Gefundene PhoenixCrates-Crates: §fVote.yml§7, §fkeep.yml"), out);
        assertTrue(out.contains("[console] §cDatei nicht gefunden: "), out);
        assertTrue(out.contains("[console] §a✔ votecrate §7(4 Belohnung(en))"), out);
        assertTrue(out.contains("[console] §c✘ keep.yml: Keine gültigen Belohnungen"), out);
        YamlConfiguration crates = YamlConfiguration.loadConfiguration(StandIn.file(dir, "crates.yml"));
        // Crate keep still holds only the reward added by hand before the import.
        assertEquals(List.of("mine"), List.copyOf(crates.getConfigurationSection("crates.keep.rewards").getKeys(false)));
    }
}
